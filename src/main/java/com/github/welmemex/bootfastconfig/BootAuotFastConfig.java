/*
 * Pulls the framework's cache, Jackson, message source, MyBatis-Plus, transaction, MVC argument
 * handling, async pool, global exception and XSS configurations into the Spring context in one
 * step through @Import, so importing this class brings in all of them together. Each imported
 * class contributes its own beans. This class itself adds only two settings objects, the async
 * pool settings and the XSS settings, whose fields Spring Boot fills from the fastconfig.async and
 * fastconfig.xss keys after each @Bean method returns.
 */
package com.github.welmemex.bootfastconfig;

import com.github.welmemex.bootfastconfig.cache.CacheAuotConfig;
import com.github.welmemex.bootfastconfig.config.GlobalExceptionHandler;
import com.github.welmemex.bootfastconfig.config.MessageSourceConfiguration;
import com.github.welmemex.bootfastconfig.config.MybatisPlusConfig;
import com.github.welmemex.bootfastconfig.config.NativeAsyncTaskExecutePool;
import com.github.welmemex.bootfastconfig.config.PropertiesNativeAsyncTaskExecutePoolCfig;
import com.github.welmemex.bootfastconfig.config.TransactionAdviceConfig;
import com.github.welmemex.bootfastconfig.config.WebMvcHandlerMethodConf;
import com.github.welmemex.bootfastconfig.jackson.AnnotationJackson;
import com.github.welmemex.bootfastconfig.jackson.JacksonConfig;
import com.github.welmemex.bootfastconfig.jackson.JsonHttpMessageConverter;
import com.github.welmemex.bootfastconfig.xss.XssConfig;
import com.github.welmemex.bootfastconfig.xss.XssProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 
 * @ClassName:  BootAuotFastConfig   
 * @Description:初始化环境自动配置类
 */
@Configuration
@EnableConfigurationProperties
@Import({
	   // JacksonConfig.RedisConfig is a nested class and is listed on its own, so it is processed
	   // as an import in addition to its outer class.
	   CacheAuotConfig.class,   //缓存自动配置信息

       JacksonConfig.class,     //jackson自动配置

       MessageSourceConfiguration.class, //消息源配置信息

       MybatisPlusConfig.class, //mybatis配置信息

       AnnotationJackson.class, //jackson注解配置

       JsonHttpMessageConverter.class, //http消息转换器

       JacksonConfig.RedisConfig.class,  //redis配置自动信息


       TransactionAdviceConfig.class,            //事务配置

       WebMvcHandlerMethodConf.class,            //HandlerMethod解析

       NativeAsyncTaskExecutePool.class,         //整体异步配置

	   GlobalExceptionHandler.class,             //全局异常

       XssConfig.class                          //XSS

})
 public class BootAuotFastConfig{


    /**
     *        异步池
     * @return
     */
    @Bean
    @ConfigurationProperties(prefix = "fastconfig.async")
    public PropertiesNativeAsyncTaskExecutePoolCfig getPropertiesNativeAsyncTaskExecuteCfig(){
        // Returns an empty instance; its fields are then bound from fastconfig.async.* before any
        // other bean can inject it, so unset keys keep the class's own defaults.
        return  new PropertiesNativeAsyncTaskExecutePoolCfig();
    }


 /**
 * 自定义xss配置
 * @return
 */
   @Bean
    @ConfigurationProperties(prefix = "fastconfig.xss")
    public XssProperties getXssProperties(){
        // Same pattern as the async settings: the new XssProperties is filled from
        // fastconfig.xss.* after construction, and keys that are not set keep the class's own
        // defaults.
        return new XssProperties();
    }





}
