/*
 * Builds log tags by joining a shared base tag and a class's simple name, such as
 * GLStress->FpsTracker.
 */
package com.example.glstresser;

public class Tag {
    public static String BASE_TAG = "GLStress";

    public static String getTag(Class clazz) {
        return BASE_TAG + "->" + clazz.getSimpleName();
    }
}
