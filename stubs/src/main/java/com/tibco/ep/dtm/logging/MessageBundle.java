/*
 * Stand-in for the platform's com.tibco.ep.dtm.logging.MessageBundle, which this library runs
 * inside of and which is not served by any registry. Only what this library calls is here.
 */
package com.tibco.ep.dtm.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class of message bundles: public static String fields filled from a properties resource.
 */
public class MessageBundle {

    /**
     * Loads the properties resource named after the class and sets every public static String
     * field of the class to the text stored under the field's name.
     *
     * @param bundleClass the message bundle class, must not be null
     */
    protected static void initializeMessages(final Class<?> bundleClass) {
        final ResourceBundle bundle = ResourceBundle.getBundle(bundleClass.getName(), Locale.ROOT,
                bundleClass.getClassLoader());

        for (final Field field : bundleClass.getFields()) {
            final int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && field.getType() == String.class && bundle.containsKey(field.getName())) {
                try {
                    field.set(null, bundle.getString(field.getName()));
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(field.toString(), e);
                }
            }
        }
    }
}
