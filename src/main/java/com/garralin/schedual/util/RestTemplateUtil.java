/*
 * Static helpers that send one-off HTTP GET and POST calls through Spring's RestTemplate and
 * return the response body parsed as a fastjson JSONObject, plus a raw stream download. Each call
 * builds a fresh RestTemplate through getRestTemplate, whose string converter is switched to
 * UTF-8, and POST bodies are serialized with JsonUtils.objectToJson before sending. The loginToken
 * header, and with it the JSON accept header, is added only when a non-blank token is given.
 */
package com.garralin.schedual.util;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RestTemplateUtil {
    /**
     * With a blank token the request goes out with no headers at all; 4xx and 5xx replies surface
     * as exceptions from RestTemplate's default error handler.
     */
    public static JSONObject get(String url, String token)throws  Exception{
        RestTemplate restTemplate = getRestTemplate(url);
        HttpHeaders headers = new HttpHeaders();
        if(StringUtils.isNotBlank(token)){
            headers.set("loginToken",token);
            headers.set("accept", "application/json");

        }
        HttpEntity<String> requestEntity = new HttpEntity(headers);
        // A String url is treated as a URI template and encoded by RestTemplate, so braces in it
        // would be read as variables.
        ResponseEntity<JSONObject> res = restTemplate.exchange(url,  HttpMethod.GET, requestEntity, JSONObject.class);

        return res.getBody();
    }
    public static JSONObject post(String url,Object params,String ContentType,String token)throws  Exception{
        RestTemplate restTemplate = getRestTemplate(url);
        HttpHeaders headers = new HttpHeaders();

        // A blank ContentType falls back to application/json, yet the body is JSON text whatever
        // type is declared; an unparsable type makes parseMediaType throw.
        headers.setContentType(MediaType.parseMediaType(StringUtils.defaultIfBlank(ContentType, MediaType.APPLICATION_JSON_VALUE)));

        if(StringUtils.isNotBlank(token)){
            headers.set("loginToken",token);
            headers.set("accept", "application/json");

        }

        HttpEntity<String> requestEntity = new HttpEntity(JsonUtils.objectToJson(params), headers);
        ResponseEntity<JSONObject> res = restTemplate.exchange(url, HttpMethod.POST, requestEntity, JSONObject.class);

        return res.getBody();
    }
    /**
     * Synchronized on the class, so calls to this overload from any thread run one at a time; a
     * failure is rethrown as a plain Exception carrying only the message, without the original
     * type or cause.
     */
    public static synchronized JSONObject postJson(String url, Object params)throws  Exception{
        try {
            RestTemplate restTemplate = getRestTemplate(url);
            HttpHeaders headers = new HttpHeaders();

            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("accept", "application/json");

            HttpEntity<String> requestEntity = new HttpEntity(JsonUtils.objectToJson(params), headers);
            ResponseEntity<JSONObject> res = restTemplate.exchange(url, HttpMethod.POST, requestEntity, JSONObject.class);

            return res.getBody();

        }catch (Exception e){
            System.out.println("错误信息:"+e.getMessage());
            throw new Exception(e.getMessage());
        }
    }
    /**
     * Same as post with the content type fixed to JSON.
     */
    public static JSONObject postJson(String url,Object params,String token)throws  Exception{
        RestTemplate restTemplate = getRestTemplate(url);
        HttpHeaders headers = new HttpHeaders();

        headers.setContentType(MediaType.APPLICATION_JSON);

        if(StringUtils.isNotBlank(token)){
            headers.set("loginToken",token);
            headers.set("accept", "application/json");

        }

        HttpEntity<String> requestEntity = new HttpEntity(JsonUtils.objectToJson(params), headers);
        ResponseEntity<JSONObject> res = restTemplate.exchange(url, HttpMethod.POST, requestEntity, JSONObject.class);

        return res.getBody();
    }

    /**
     * Map entries are applied after the JSON content type, so a Content-Type entry in headerMap
     * replaces it; a null map throws NullPointerException.
     */
    public static JSONObject postJsonWithHeader(String url,Object params,Map<String,String> headerMap )throws  Exception{
        RestTemplate restTemplate = getRestTemplate(url);
        HttpHeaders headers = new HttpHeaders();

        headers.setContentType(MediaType.APPLICATION_JSON);

        for(Map.Entry<String,String> entry:headerMap.entrySet()){
            headers.set(entry.getKey(),entry.getValue());
        }
        HttpEntity<String> requestEntity = new HttpEntity(JsonUtils.objectToJson(params), headers);
        ResponseEntity<JSONObject> res = restTemplate.exchange(url, HttpMethod.POST, requestEntity, JSONObject.class);

        return res.getBody();
    }
    public static InputStream getInputStream(String url)throws  Exception{
        RestTemplate restTemplate = getRestTemplate(url);
        // build(true) marks the url as already encoded, so its escapes are sent as given instead
        // of being encoded twice.
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
        URI uri = uriComponentsBuilder.build(true).toUri();
        ResponseEntity<Resource> entity= restTemplate.getForEntity (uri, Resource.class );
        // The caller owns the returned stream and must close it.
        return entity.getBody().getInputStream();
    }
    /**
     * Changes the first StringHttpMessageConverter found to default to UTF-8, so text bodies
     * without a declared charset are no longer handled as ISO-8859-1.
     */
    private static  RestTemplate  getRestTemplate(String url){
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        if(converters != null && !converters.isEmpty()){
            for (int i = 0; i < converters.size(); i++) {
                if (converters.get(i) instanceof StringHttpMessageConverter) {
                    StringHttpMessageConverter converter = (StringHttpMessageConverter) converters
                            .get(i);
                    converter.setDefaultCharset(Charset.forName("UTF-8"));
                    break;
                }
            }
        }
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }
}
