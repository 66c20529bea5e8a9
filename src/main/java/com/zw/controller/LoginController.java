/*
 * Serves the login page and handles a single-account password login. A session counts as logged in
 * when a random token is stored under USER_SESSION_KEY, and logout clears that token. Credentials
 * are compared against ItemConstant values, and the JSON reply carries a numeric result code.
 */
package com.zw.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.ItemConstant;

import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/f3")
public class LoginController {
    @RequestMapping("/login.do")
    public String login(){
        return "login";
    }

    @RequestMapping("/loginOut.do")
    public String loginOut(HttpServletRequest request){
        // Only this attribute is removed; the session itself stays alive, so any other attributes
        // remain.
        request.getSession().removeAttribute("USER_SESSION_KEY");
        return "login";
    }

    @RequestMapping(value = "/loginByPwd.do",method = RequestMethod.POST,produces = "application/json;charset=utf-8")
    @ResponseBody
    public String loginByPwd(HttpServletRequest request){
        String name = request.getParameter("name");
        String pwd = request.getParameter("password");
        // Objects.equals lets a missing name or password parameter, which arrives as null, simply
        // fail the comparison instead of throwing.
        if(!Objects.equals(ItemConstant.F3_LOGIN_USER_NAME,name)){
            JSONObject result = new JSONObject();
            // 1001 marks a wrong name and 1002 a wrong password, yet both replies carry the same
            // message text.
            result.put("result",1001);
            result.put("message","账户或密码错误");
            return JSON.toJSONString(result);
        }else {
            if(!Objects.equals(ItemConstant.F3_LOGIN_PASSWORD,pwd)){
                JSONObject result = new JSONObject();
                result.put("result",1002);
                result.put("message","账户或密码错误");
                return JSON.toJSONString(result);
            }else {
                JSONObject result = new JSONObject();
                result.put("result",0);
                result.put("message","登录成功");
                // Each successful login stores a fresh UUID, replacing any token already in this
                // session.
                request.getSession().setAttribute("USER_SESSION_KEY", UUID.randomUUID().toString());
                return JSON.toJSONString(result);
            }
        }
    }
}
