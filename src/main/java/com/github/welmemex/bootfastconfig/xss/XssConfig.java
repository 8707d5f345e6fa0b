/*
 * XSS: when fastconfig.xss.enabled holds, a servlet filter on the configured URL patterns hands
 * controllers HTML-escaped request parameter values. Request bodies are left alone.
 */
package com.github.welmemex.bootfastconfig.xss;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.HtmlUtils;

public class XssConfig {

    /**
     * With matchIfMissing, the filter is registered unless the property is set to a value other
     * than "true", the same as XssProperties' default of enabled.
     */
    @Bean
    @ConditionalOnProperty(prefix = "fastconfig.xss", name = "enabled", havingValue = "true", matchIfMissing = true)
    public FilterRegistrationBean<XssFilter> xssFilterRegistration(XssProperties xssProperties) {
        // The filter is created inline and not as a bean of its own, so only this registration
        // puts it in the servlet chain, on the given patterns only.
        FilterRegistrationBean<XssFilter> registration = new FilterRegistrationBean<>(new XssFilter());
        registration.addUrlPatterns(xssProperties.getUrlPatterns());
        return registration;
    }

    public static class XssFilter extends OncePerRequestFilter {
        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
            // Everything downstream, including Spring MVC's argument binding, sees only the
            // wrapper, so parameters bound into handler arguments arrive escaped.
            chain.doFilter(new XssRequestWrapper(request), response);
        }
    }

    /**
     * Only getParameter and getParameterValues escape; other accessors, such as getParameterMap,
     * return values as sent.
     */
    public static class XssRequestWrapper extends HttpServletRequestWrapper {

        public XssRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            String value = super.getParameter(name);
            // Null passes through, so an absent parameter still reads as absent. Example:
            // "<b>x</b>" becomes "&lt;b&gt;x&lt;/b&gt;".
            return value == null ? null : HtmlUtils.htmlEscape(value);
        }

        @Override
        public String[] getParameterValues(String name) {
            String[] values = super.getParameterValues(name);
            // Each value of a repeated parameter is escaped on its own, into a new array.
            return values == null ? null : Arrays.stream(values).map(HtmlUtils::htmlEscape).toArray(String[]::new);
        }
    }
}
