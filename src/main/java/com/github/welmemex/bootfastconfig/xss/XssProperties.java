package com.github.welmemex.bootfastconfig.xss;

import lombok.Data;

/**
 * XSS 过滤配置, bound from fastconfig.xss
 */
@Data
public class XssProperties {
    private boolean enabled = true;
    private String[] urlPatterns = {"/*"};
}
