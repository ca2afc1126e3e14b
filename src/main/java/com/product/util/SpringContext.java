/*
 * Keeps the application context in a static field so that plain static calls can reach beans, the
 * environment and the current servlet request. The context comes from setApplicationContext or
 * setInstance, and each lookup uses it directly, so calling one before either has run throws
 * NullPointerException. afterSingletonsInstantiated marks startup as finished for isInitComplete.
 * Per-thread state lives in two places: the ServiceSession ThreadLocal here, and the paging keys
 * this class removes from StaticVariable's map.
 */
package com.product.util;

import com.product.model.ServiceSession;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Static access to the application context, and the session of the current request's thread.
 * As a BeanFactoryPostProcessor it gets the context before any other bean is made, so that
 * components can look beans up in their constructors.
 */
@Component
public class SpringContext implements ApplicationContextAware, SmartInitializingSingleton, BeanFactoryPostProcessor {
    private static ApplicationContext context;
    /**
     * Stays false until Spring has made every non-lazy singleton, so code that runs during startup
     * can check it.
     */
    private static boolean initComplete;

    /**
     * getSession returns null on a thread where putSession was never called.
     */
    private static final ThreadLocal<ServiceSession> SESSION = new ThreadLocal<>();
    /**
     * These are keys into StaticVariable's per-thread map, so removing them touches only the
     * calling thread's values.
     */
    private static final String PAGENO = "SpringContext.pageno";
    private static final String PAGESIZE = "SpringContext.pagesize";

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Does nothing here; being a BeanFactoryPostProcessor is what makes Spring create this bean in
     * the post-processor phase.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    @Override
    public void afterSingletonsInstantiated() {
        initComplete = true;
    }

    /**
     * Overwrites whatever context setApplicationContext stored; the last call wins for every
     * static accessor.
     */
    public static void setInstance(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static boolean isInitComplete() {
        return initComplete;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    /**
     * Spring throws NoSuchBeanDefinitionException for an unknown name, unlike
     * SpringBeanFactory.getBean, which returns null.
     */
    public static <T> T getBean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Environment getEnvironment() {
        return context.getEnvironment();
    }

    public static String getEnvironmentVar(String key) {
        return context.getEnvironment().getProperty(key);
    }

    /**
     * The first active profile, or "" when none is active.
     */
    public static String getActiveProfile() {
        String[] profiles = context.getEnvironment().getActiveProfiles();
        return profiles.length > 0 ? profiles[0] : "";
    }

    /**
     * currentRequestAttributes throws IllegalStateException on a thread that has no bound request.
     */
    public static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public static void putSession(ServiceSession session) {
        SESSION.set(session);
    }

    public static ServiceSession getSession() {
        return SESSION.get();
    }

    public static void removePageno() {
        StaticVariable.getAll().remove(PAGENO);
    }

    public static void removePageSize() {
        StaticVariable.getAll().remove(PAGESIZE);
    }
}
