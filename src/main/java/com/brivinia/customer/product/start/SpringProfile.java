/*
 * Names the two runtime profiles, test and prod, as enum constants.
 */
package com.brivinia.customer.product.start;

/**
 * @Description: 应用启动时可用的运行环境
 */
public enum SpringProfile {
    test,
    prod
}
