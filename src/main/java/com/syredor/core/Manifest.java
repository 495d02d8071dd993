/*
 * Defines string constants that name two custom permissions, grouped under a nested permission
 * class.
 */
package com.syredor.core;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.syredor.core.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.syredor.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
