package com.huawei.cloudsop.odaehelper;

import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Property;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

/**
 * Stand-in for the operator host's loader: finds every {@link TQLOperator} class under com.huawei on the
 * classpath, creates it, sets its {@link Property} fields from the given properties and registers it in a
 * SparkSession under its name.
 */
public final class OperatorLoader {
    private static final String ROOT = "com/huawei";

    private static final String UDF_PACKAGE = "org.apache.spark.sql.api.java.UDF";

    private static final Map<Class<?>, DataType> SPARK_TYPES = Map.of(
        Double.class, DataTypes.DoubleType, Long.class, DataTypes.LongType, Integer.class, DataTypes.IntegerType,
        String.class, DataTypes.StringType, Boolean.class, DataTypes.BooleanType,
        java.sql.Timestamp.class, DataTypes.TimestampType);

    private OperatorLoader() {
    }

    /**
     * Registers every operator in the session.
     *
     * @param spark the session
     * @param properties the host properties, such as firstDayOfWeek
     * @return the registered SQL names
     * @throws ReflectiveOperationException when an operator can't be created or registered
     * @throws IOException when the classpath can't be read
     */
    public static List<String> register(SparkSession spark, Map<String, String> properties)
        throws ReflectiveOperationException, IOException {
        List<String> names = new ArrayList<>();
        for (String className : findClasses()) {
            Class<?> clazz = Class.forName(className);
            TQLOperator operator = clazz.getAnnotation(TQLOperator.class);
            if (operator == null) {
                continue;
            }
            Object instance = clazz.getDeclaredConstructor().newInstance();
            setProperties(instance, properties);
            if (instance instanceof UserDefinedAggregateFunction) {
                spark.udf().register(operator.name(), (UserDefinedAggregateFunction) instance);
            } else {
                ParameterizedType udf = findUdfInterface(clazz);
                Type[] args = udf.getActualTypeArguments();
                DataType returnType = SPARK_TYPES.get((Class<?>) args[args.length - 1]);
                UDFRegistration.class.getMethod("register", String.class, (Class<?>) udf.getRawType(), DataType.class)
                    .invoke(spark.udf(), operator.name(), instance, returnType);
            }
            names.add(operator.name());
        }
        return names;
    }

    private static void setProperties(Object instance, Map<String, String> properties) throws IllegalAccessException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property != null && properties.containsKey(property.name())) {
                    field.setAccessible(true);
                    field.set(instance, properties.get(property.name()));
                }
            }
        }
    }

    private static ParameterizedType findUdfInterface(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                    && ((Class<?>) ((ParameterizedType) type).getRawType()).getName().startsWith(UDF_PACKAGE)) {
                    return (ParameterizedType) type;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " is neither a UDF nor a UDAF");
    }

    private static TreeSet<String> findClasses() throws IOException {
        TreeSet<String> classes = new TreeSet<>();
        Enumeration<URL> roots = OperatorLoader.class.getClassLoader().getResources(ROOT);
        for (URL url : Collections.list(roots)) {
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    addClass(classes, entry.getName());
                }
            } else {
                Path base = toPath(url).getParent().getParent();
                try (Stream<Path> files = Files.walk(toPath(url))) {
                    files.forEach(file -> addClass(classes, base.relativize(file).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return classes;
    }

    private static Path toPath(URL url) throws IOException {
        try {
            return Paths.get(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void addClass(TreeSet<String> classes, String entry) {
        if (entry.startsWith(ROOT) && entry.endsWith(".class") && !entry.contains("$")) {
            classes.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
        }
    }
}
