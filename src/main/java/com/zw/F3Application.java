/*
 * Boots the Spring application; scheduling is switched on so the fixed-delay clear task in
 * AbstractManager subclasses runs.
 */
package com.zw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class F3Application {
    public static void main(String[] args) {
        SpringApplication.run(F3Application.class, args);
    }
}
