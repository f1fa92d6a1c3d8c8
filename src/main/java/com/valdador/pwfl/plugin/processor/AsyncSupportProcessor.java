/*
 * A plugin processor that enables Spring @Async in each plugin's context before that context
 * initialises. It registers a singleton registry post-processor, which adds a thread-pool task
 * executor and the async annotation post-processor when the context runs it. Each one is added
 * only where the plugin has no bean definition under that name. The annotation processor is wired
 * to the executor by bean name, so a plugin's own "taskExecutor" bean is used instead of the
 * default.
 */
package com.valdador.pwfl.plugin.processor;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.scheduling.config.TaskManagementConfigUtils;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AsyncSupportProcessor extends PluginProcessorSupport {

    private static final String TASK_EXECUTOR_BEAN = "taskExecutor";

    /**
     * Provides {@code @Async} methods support.
     * Registers a default task executor and {@link AsyncAnnotationBeanPostProcessor} in the plugin context
     * unless they are already defined there.
     */
    @Override
    public void processBeforeInitialization(Plugin plugin) throws PluginsException {
        PluginContext context = plugin.getContext();
        // Registered as a ready instance because registry post-processors run before ordinary
        // beans are created; the lambda below is its postProcessBeanDefinitionRegistry step.
        context.registerSingleton("plugin-@async-registrar", asyncAnnotationProcessorRegistrar(plugin));
    }

    private BeanDefinitionRegistryPostProcessor asyncAnnotationProcessorRegistrar(Plugin plugin) {
        return registry -> {
            if (!registry.containsBeanDefinition(TASK_EXECUTOR_BEAN)) {
                log.info("Registering default @Async task-executor for plugin {}", plugin.getKey());
                registry.registerBeanDefinition(TASK_EXECUTOR_BEAN, taskExecutorBeanDefinition(plugin));
            }
            if (!registry.containsBeanDefinition(TaskManagementConfigUtils.ASYNC_ANNOTATION_PROCESSOR_BEAN_NAME)) {
                log.info("Registering @Async annotation processor for plugin {}", plugin.getKey());
                registerAsyncAnnotationProcessor(registry);
            }
        };
    }

    private static BeanDefinition taskExecutorBeanDefinition(Plugin plugin) {
        // 10 core threads run first, then up to 100 tasks queue, and only then does the pool grow
        // to 20 threads. With 20 busy threads and 100 queued tasks, the 121st concurrent task is
        // rejected. Daemon threads do not hold the JVM open, idle core threads may time out, and
        // threads are named like "@async-plugin-pool-<key>-1".
        return BeanDefinitionBuilder.genericBeanDefinition(ThreadPoolTaskExecutor.class)
                .addPropertyValue("corePoolSize", 10)
                .addPropertyValue("maxPoolSize", 20)
                .addPropertyValue("queueCapacity", 100)
                .addPropertyValue("daemon", true)
                .addPropertyValue("allowCoreThreadTimeOut", true)
                .addPropertyValue("threadNamePrefix", "@async-plugin-pool-" + plugin.getKey() + "-")
                .getBeanDefinition();
    }

    private void registerAsyncAnnotationProcessor(BeanDefinitionRegistry registry) {
        // proxyTargetClass makes the processor build class-based proxies, so @Async beans without
        // interfaces are still proxied and can be injected by their concrete type.
        AbstractBeanDefinition annotationProcessor
                = BeanDefinitionBuilder.genericBeanDefinition(AsyncAnnotationBeanPostProcessor.class)
                .addPropertyReference("executor", TASK_EXECUTOR_BEAN)
                .addPropertyValue("exceptionHandler", loggingExceptionHandler())
                .addPropertyValue("proxyTargetClass", true)
                .getBeanDefinition();
        registry.registerBeanDefinition(TaskManagementConfigUtils.ASYNC_ANNOTATION_PROCESSOR_BEAN_NAME, annotationProcessor);
    }

    private @NonNull AsyncUncaughtExceptionHandler loggingExceptionHandler() {
        return (ex, method, params) ->
                log.error("Unexpected exception occurred invoking async method: {}", method, ex);
    }
}
