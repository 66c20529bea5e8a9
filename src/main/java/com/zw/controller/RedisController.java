/*
 * Serves the system page and reads or writes fields of the Redis hash paas_system_param through
 * RedisHelper, passing 12 as the last argument on every call. Reads return a JSON object holding
 * the stored value. Writes parse the posted value as JSON and use the key to choose what gets
 * stored.
 */
package com.zw.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zw.common.redis.RedisHelper;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/f3")
public class RedisController {

    @Autowired
    RedisHelper redisHelper;

    @RequestMapping(value = "/system.do",method = RequestMethod.GET)
    public String analysis(){
        return "system";
    }

    @RequestMapping(value = "/getRedisParam.do",method = RequestMethod.POST)
    @ResponseBody
    public JSONObject getRedisParam(String field){
        JSONObject result = new JSONObject();
        String value = redisHelper.getHashField("paas_system_param",field,12);
        // A null or empty stored value is reported as 1.
        result.put("value",StringUtils.isEmpty(value) ? 1 : value);
        return result;
    }
    @RequestMapping(value = "/system.do",method = RequestMethod.POST)
    @ResponseBody
    public JSONObject analysisPro(int key, String value, HttpServletResponse response){
        response.setContentType("application/json;charset=utf-8");
        response.setCharacterEncoding("utf-8");
        JSONObject result = new JSONObject();
        result.put("message","处理失败");
        try{
            // Parsing happens before the switch, so a value that is not JSON fails for every key,
            // including keys that store nothing.
            JSONObject reqJson = JSON.parseObject(value, Feature.DisableSpecialKeyDetect);
            switch (key){
                case 1 :
                    // Key 1 stores only the inner value member: for example,
                    // {"field":"a","value":"5"} sets field a to 5.
                    redisHelper.setHashField("paas_system_param",reqJson.getString("field"),reqJson.getString("value"),12);
                    break;
                case 2 :
                    // Key 2 stores the whole posted JSON text under the named field.
                    redisHelper.setHashField("paas_system_param",reqJson.getString("field"),value,12);
                    break;
                default :
                    break;
            }
            // This line is reached for any key, including keys the switch ignores, so a success
            // reply does not prove that anything was written.
            result.put("result",true);
            result.put("message","处理成功");
        }catch (Exception ex){
            result.put("result",false);
            result.put("message","解析异常,请检查解析数据是否正确!");
        }
        return result;
    }

}
