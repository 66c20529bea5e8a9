/*
 * Requires a logged-in session for /f3 pages and sets up a STOMP websocket endpoint with an
 * in-memory broker.
 */
package com.zw.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * 登录拦截
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * /f3 下除登录外的页面需要登录
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Anonymous interceptor; returning false stops the request after the redirect.
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                    throws Exception {
                // Passing false avoids creating a session for anonymous requests; only the
                // presence of USER_SESSION_KEY is checked, not its value.
                HttpSession session = request.getSession(false);
                if (session != null && session.getAttribute("USER_SESSION_KEY") != null) {
                    return true;
                }
                // The login pages are excluded below; without that, this redirect would loop.
                response.sendRedirect(request.getContextPath() + "/f3/login.do");
                return false;
            }
        }).addPathPatterns("/f3/**").excludePathPatterns("/f3/login.do", "/f3/loginByPwd.do");
    }

    /**
     * STOMP websocket: 解析日志主题
     */
    @Configuration
    @EnableWebSocketMessageBroker
    public static class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            // Plain websocket endpoint with no SockJS fallback; clients connect to /websocket.
            registry.addEndpoint("/websocket");
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            // The simple broker keeps subscriptions in memory and delivers messages sent to
            // destinations under /topic.
            registry.enableSimpleBroker("/topic");
        }
    }
}
