package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Does Mixin's part for the host stand-in. Mixin rewrites the target class's bytecode; here a
 * stand-in host method calls {@link #runHeadInjections} first, and each @Inject(at = @At("HEAD"))
 * handler that a listed mixin declares for that method runs on an instance of the mixin whose
 * @Shadow fields are read from the target. The mixin class itself stays as written: it is only
 * given an empty concrete subclass so that it can be instantiated.
 */
public final class MixinHost {
    private static final List<Injection> INJECTIONS = new CopyOnWriteArrayList<>();

    private MixinHost() {
    }

    /**
     * Registers the mixins of one mixin config (its "mixins" and "client" lists).
     */
    public static void load(ClassLoader loader, String configResource) throws Exception {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(configResource)) {
            if (in == null) {
                throw new IllegalStateException("Mixin config not found: " + configResource);
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String packageName = config.get("package").getAsString();
        for (String side : List.of("mixins", "client")) {
            if (config.has(side)) {
                for (JsonElement name : config.getAsJsonArray(side)) {
                    register(loader, packageName + "." + name.getAsString());
                }
            }
        }
    }

    private static void register(ClassLoader loader, String className) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.invisibleAnnotations != null) {
            annotations.addAll(node.invisibleAnnotations);
        }
        if (node.visibleAnnotations != null) {
            annotations.addAll(node.visibleAnnotations);
        }

        Class<?> mixin = Class.forName(className, true, loader);
        Class<?> instantiable = concreteSubclass(mixin);
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                continue;
            }
            for (Type targetType : annotationTargets(annotation)) {
                Class<?> target = Class.forName(targetType.getClassName(), false, loader);
                for (Method handler : mixin.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> "HEAD".equals(at.value()))) {
                        continue;
                    }
                    handler.setAccessible(true);
                    for (String method : inject.method()) {
                        int descriptorStart = method.indexOf('(');
                        String name = descriptorStart < 0 ? method : method.substring(0, descriptorStart);
                        INJECTIONS.add(new Injection(target, name, mixin, instantiable, handler));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Type> annotationTargets(AnnotationNode annotation) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if ("value".equals(annotation.values.get(i))) {
                return (List<Type>) annotation.values.get(i + 1);
            }
        }
        return List.of();
    }

    /**
     * Runs the HEAD handlers registered for this target's class and method, in registration order.
     */
    public static void runHeadInjections(Object target, String method, Object... args) {
        for (Injection injection : INJECTIONS) {
            if (!injection.method.equals(method) || !injection.target.isInstance(target)) {
                continue;
            }
            try {
                Object instance = injection.instantiable.getDeclaredConstructor().newInstance();
                for (Field field : injection.mixin.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Shadow.class)) {
                        field.setAccessible(true);
                        field.set(instance, readField(target, field.getName()));
                    }
                }
                Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
                handlerArgs[args.length] = new CallbackInfo(method, false);
                injection.handler.invoke(instance, handlerArgs);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot apply " + injection.mixin.getName(), e);
            }
        }
    }

    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // Declared further up.
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Defines "Mixin$Host extends Mixin" with a public no-argument constructor, in the mixin's
     * package, since a mixin class is abstract.
     */
    private static Class<?> concreteSubclass(Class<?> mixin) throws IllegalAccessException {
        String superName = Type.getInternalName(mixin);
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, superName + "$Host", null, superName, null);
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(1, 1);
        constructor.visitEnd();
        writer.visitEnd();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }

    private record Injection(Class<?> target, String method, Class<?> mixin, Class<?> instantiable, Method handler) {
    }
}
