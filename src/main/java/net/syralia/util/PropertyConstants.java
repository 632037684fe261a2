package net.syralia.util;

/**
 * Marks classes that read their settings through PropertiesManager.
 */
public interface PropertyConstants
{
}
