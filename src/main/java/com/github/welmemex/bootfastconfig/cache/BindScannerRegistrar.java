/*
 * Runs while bean definitions are registered for a class that imports it. When that class carries
 * @EnableCaching, it scans the packages named in that class's @ComponentScan basePackages for
 * classes that carry, or have methods that carry, @CacheSimpleConfig. It then collects the
 * annotations it finds on public methods and registers them as the constructor argument of a
 * singleton AnnotationConfigCacheBuilder bean. Spring calls the Aware setters before
 * registerBeanDefinitions, so the resource loader, class loader and environment are ready when the
 * scanner is built and classes are loaded.
 */
package com.github.welmemex.bootfastconfig.cache;

import com.github.welmemex.springtool.ClassUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 
 * @ClassName:  BindScannerRegistrar   
 * @Description:覆盖分析缓存注册 BindScannerRegistrar
 */
@Configuration
public class BindScannerRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, BeanClassLoaderAware, EnvironmentAware {
    private final static Logger log = LoggerFactory.getLogger(BindScannerRegistrar.class);
    /**
     * Scanned classes that fail to load are reported through this commons-logging logger.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    private ResourceLoader resourceLoader;
    private ClassLoader classLoader;
    private Environment environment;

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // A null result means the importing class has no @EnableCaching, and in that case nothing
        // is scanned or registered.
        Map<String, Object> annotationAttributes = importingClassMetadata.getAnnotationAttributes(EnableCaching.class.getName(),false);
        if(annotationAttributes==null){
            return;
        }
        //对配置文件扫描覆盖
        Set<CacheSimpleConfig> cacheSimpleConfigs = findCacheSimpleConfigAnnotation(importingClassMetadata);
        //注册缓存解析信息
        registerConfigCacheService(registry,cacheSimpleConfigs);
    }

    /**
     * 通过注解扫描扫描缓存注解
     * @param importingClassMetadata
     * @return
     */
    private Set<CacheSimpleConfig> findCacheSimpleConfigAnnotation(AnnotationMetadata importingClassMetadata) {
        //获取@ComponentScan 扫描基础包信息
        Set<String> basePackages = getBasePackages(importingClassMetadata);
        //获取类路劲扫描对象
        ClassPathScanningCandidateComponentProvider scanner = getScanner();
        // The scanner uses the context's resource loader to find class files under each base
        // package.
        scanner.setResourceLoader(resourceLoader);
        //设置方法追加注解过滤器
        MethodAnnotationTypeFilter annotationTypeFilter = new MethodAnnotationTypeFilter(CacheSimpleConfig.class);
        // Default filters are off, so this is the only include filter: only classes annotated with
        // @CacheSimpleConfig, or declaring methods annotated with it, become candidates.
        scanner.addIncludeFilter(annotationTypeFilter);
        //遍历所有基础包
        Set<CacheSimpleConfig> cacheSimpleConfigs = new HashSet<>();
        // Only the basePackages listed on the importing class are scanned; if none are listed, the
        // result is an empty set.
        for(String basePackage : basePackages){
            //获取候选组件信息
            Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);
            //遍历所有组件
            for(BeanDefinition candidateComponent : candidateComponents){
                // Classpath scanning produces ScannedGenericBeanDefinition instances, which
                // implement AnnotatedBeanDefinition; this check protects the cast that follows.
                if (candidateComponent instanceof AnnotatedBeanDefinition) {
                    AnnotatedBeanDefinition beanDefinition = (AnnotatedBeanDefinition) candidateComponent;
                     // The class is loaded with the bean class loader so that reflection can read
                     // its runtime annotations; a class that fails to load is logged and skipped,
                     // and the scan goes on.
                     try {
                        //加载实现
                        Class<?> target = ClassUtils.forName(beanDefinition.getMetadata().getClassName(),
                                classLoader);
                        //获取所有方法
                        Method[] methods = target.getMethods();
                        //遍历所有方法
                        for(Method method : methods){
                            //获取@CacheSimpleConfig注解
                            CacheSimpleConfig annotation = (CacheSimpleConfig) ClassUtil.getAnnotation(method, CacheSimpleConfig.class);
                            // getMethods returns only public methods, inherited ones included, so
                            // annotations on other methods never reach the set.
                            if(annotation!=null){
                                // Annotation instances are equal when every attribute matches, so
                                // two methods with identical @CacheSimpleConfig values give a
                                // single set entry.
                                cacheSimpleConfigs.add(annotation);
                            }
                        }
                    }
                    catch (Exception ex) {
                         logger.error("Could not load target class: " + beanDefinition.getMetadata().getClassName(), ex);
                    }

                }
            }
        }
        // Never null; the set is empty when no annotations were found.
        return cacheSimpleConfigs;
    }

    /**
     * 注册配置文件缓存信息
     * @param registry            注册描述
     * @param cacheSimpleConfigs  从配置文件获取的注解信息
     */
    @SuppressWarnings("unchecked")
    private void registerConfigCacheService(BeanDefinitionRegistry registry, Set<CacheSimpleConfig> cacheSimpleConfigs) {

        if(cacheSimpleConfigs.size()<0)return;

        // The collected set is the only constructor argument, so the bean is built through the
        // one-argument constructor; its get returns null until setConversionFactory produces a new
        // builder.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(AnnotationConfigCacheBuilder.class);
        builder.addConstructorArgValue(cacheSimpleConfigs);

        AbstractBeanDefinition definition = builder.getRawBeanDefinition();
        definition.setScope(ConfigurableBeanFactory.SCOPE_SINGLETON);
        definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
        // The bean name is the simple class name with its first letter in lower case, giving
        // annotationConfigCacheBuilder.
        String beanId = StringUtils.uncapitalize(AnnotationConfigCacheBuilder.class.getSimpleName());
        registry.registerBeanDefinition(beanId, definition);
    }



    /**
     * 获取ComponentScan扫描信息
     *
     * @param importingClassMetadata
     * @return
     */
    protected Set<String> getBasePackages(AnnotationMetadata importingClassMetadata) {
        // Only the importing class's own @ComponentScan is read; a null result means it has none.
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(ComponentScan.class.getCanonicalName());

        Set<String> basePackages = new HashSet<>();
        if(attributes!=null){
            // Blank entries are skipped, and duplicate package names collapse in the set.
            for (String pkg : (String[]) attributes.get("basePackages")) {
                if (org.springframework.util.StringUtils.hasText(pkg)) {
                    basePackages.add(pkg);
                }
            }
        }
        return basePackages;
    }

    /**
     * 获取类路径扫描对象
     *
     * @return
     */
    protected ClassPathScanningCandidateComponentProvider getScanner() {
        // With default filters off, which classes become candidates depends only on the include
        // filters the caller adds.
        return new ClassPathScanningCandidateComponentProvider(false, environment) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // Independent means top-level or static nested, so inner classes are excluded,
                // while interfaces and abstract classes still pass this check.
                if (beanDefinition.getMetadata().isIndependent()) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * 缓存配置方法扫描过滤器
     */
    private class MethodAnnotationTypeFilter extends AnnotationTypeFilter {

        private final Class<? extends Annotation> annotationType;

        public MethodAnnotationTypeFilter(Class<? extends Annotation> annotationType) {
            super(annotationType);
            this.annotationType = annotationType;
        }

        @Override
        protected boolean matchSelf(MetadataReader metadataReader) {
            // The superclass matches when the class itself carries the annotation, which
            // CacheSimpleConfig allows through its TYPE target.
            if (super.matchSelf(metadataReader)) {
                return true;
            }
            AnnotationMetadata metadata = metadataReader.getAnnotationMetadata();
            // Otherwise the class matches if any method in its class-file metadata carries the
            // annotation; this is checked before the class is loaded.
            return metadata.getAnnotatedMethods(this.annotationType.getName()).size() > 0;
        }
    }
}
