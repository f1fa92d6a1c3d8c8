package com.valdador.pwfl.health.indicator;

import com.sun.management.OperatingSystemMXBean;
import com.valdador.pwfl.SystemVersion;
import com.valdador.pwfl.health.HealthStatusEnum;
import com.valdador.pwfl.health.dto.SystemHealth;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Indicator for checking system health status.
 * <p>
 * This component performs the following checks:
 * <ul>
 *     <li>Memory usage (heap and non-heap)</li>
 *     <li>Thread count and CPU usage</li>
 *     <li>System uptime</li>
 *     <li>Java runtime information</li>
 * </ul>
 * </p>
 * <p>
 * The health status can be:
 * <ul>
 *     <li>UP - System resources are within normal limits</li>
 *     <li>WARNING - High memory usage or excessive thread count</li>
 *     <li>DOWN - Critical memory usage or thread count</li>
 * </ul>
 * </p>
 */
@Component
@Slf4j
public class SystemHealthIndicator {

    private static final double MEMORY_CRITICAL_THRESHOLD = 90.0;
    private static final double MEMORY_WARNING_THRESHOLD = 80.0;
    private static final int THREAD_CRITICAL_THRESHOLD = 2000;
    private static final int THREAD_WARNING_THRESHOLD = 1000;
    private static final String UNKNOWN_VALUE = "Unknown";
    private static final String ERROR_PREFIX = "Error: ";
    private static final long BYTES_IN_KB = 1024;

    /**
     * Performs health check of the system.
     *
     * @param basic if true, returns only basic status without detailed metrics
     * @return system health status with optional detailed metrics
     */
    public SystemHealth check(boolean basic) {
        // Basic mode always reports UP without collecting any metrics.
        if (basic) {
            return SystemHealth.builder()
                    .status(HealthStatusEnum.UP)
                    .build();
        }
        // collectSystemMetrics handles its own exceptions, so this catch only sees failures from
        // building the response or reading the version.
        try {
            SystemMetrics metrics = collectSystemMetrics();

            return SystemHealth.builder()
                    .status(metrics.status)
                    .uptime(metrics.uptime)
                    .version(SystemVersion.getVersion())
                    .cpuUsage(metrics.cpuUsage)
                    .jvmCpuUsagePercent(metrics.jvmCpuUsagePercent)
                    .cpuTotalUsagePercent(metrics.cpuTotalUsagePercent)
                    .memoryUsagePercent(metrics.memoryUsagePercent)
                    .freeMemory(metrics.freeMemory)
                    .totalMemory(metrics.totalMemory)
                    .heapMemoryUsagePercent(metrics.heapMemoryUsagePercent)
                    .heapMemory(metrics.heapMemory)
                    .nonHeapMemory(metrics.nonHeapMemory)
                    .threads(metrics.threads)
                    .processors(metrics.processors)
                    .javaVersion(metrics.javaVersion)
                    .javaVendor(metrics.javaVendor)
                    .javaHome(metrics.javaHome)
                    .build();
        } catch (Exception e) {
            log.error("System health check failed", e);
            return SystemHealth.builder()
                    .status(HealthStatusEnum.DOWN)
                    .error(e.getMessage())
                    .build();
        }
    }

    /**
     * Collects comprehensive system metrics including memory, threads, and runtime information.
     *
     * @return detailed system metrics
     */
    private SystemMetrics collectSystemMetrics() {
        try {
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();

            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            int threadCount = threadBean.getThreadCount();
            int peakThreadCount = threadBean.getPeakThreadCount();
            int processors = Runtime.getRuntime().availableProcessors();
            // The cast needs the com.sun.management extension of the bean; on a JVM that lacks it
            // the cast fails and the catch below yields DOWN.
            OperatingSystemMXBean osBean =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

            // Both loads are fractions from 0 to 1, formatted below as percentages by multiplying
            // by 100; a negative value means unavailable.
            double jvmCpuUsagePercent = osBean.getProcessCpuLoad();
            double cpuTotalUsagePercent = osBean.getCpuLoad();

            long totalMemory = osBean.getTotalMemorySize();
            long freeMemory = osBean.getFreeMemorySize();

            // If the heap maximum is undefined, getMax returns -1 and the percentage comes out
            // negative, which never crosses a threshold.
            double heapMemoryUsagePercent = ((double) heapUsage.getUsed() / heapUsage.getMax()) * 100;
            // Despite the name, this is threads per processor, not CPU load; 400 threads on 8
            // cores gives "50.0 threads/core".
            double cpuUsageRatio = (double) threadCount / processors;

            // Status depends only on heap usage and thread count; system memory and CPU load are
            // reported but do not affect it.
            HealthStatusEnum status = determineStatus(heapMemoryUsagePercent, threadCount);

            String javaVersion = System.getProperty("java.version");
            String javaVendor = System.getProperty("java.vendor");
            String javaHome = System.getProperty("java.home");

            // Calculate memory usage based on used memory vs total memory
            long usedMemory = totalMemory - freeMemory;
            // This is OS physical memory usage, separate from the heap percentage used for the
            // status.
            double memoryUsagePercent = ((double) usedMemory / totalMemory) * 100;

            return new SystemMetrics(
                status,
                javaVersion,
                javaVendor,
                javaHome,
                formatUptime(ManagementFactory.getRuntimeMXBean().getUptime()),
                String.format("%.1f threads/core", cpuUsageRatio),
                String.format("%.2f%%", jvmCpuUsagePercent * 100),
                String.format("%.2f%%", cpuTotalUsagePercent * 100),
                String.format("%.1f%%", memoryUsagePercent),
                formatBytes(freeMemory),
                formatBytes(totalMemory),
                String.format("%.1f%%", heapMemoryUsagePercent),
                formatBytes(heapUsage.getUsed()) + " / " + formatBytes(heapUsage.getMax()),
                formatBytes(nonHeapUsage.getUsed()) + " / " + formatBytes(nonHeapUsage.getCommitted()),
                threadCount + " (Peak: " + peakThreadCount + ")",
                String.valueOf(processors)
            );
        } catch (Exception e) {
            log.error("Failed to collect system metrics", e);
            String errorMessage = ERROR_PREFIX + e.getMessage();
            // The fallback keeps the record fully populated so check can still build a response;
            // the last four fields carry the error text.
            return new SystemMetrics(
                HealthStatusEnum.DOWN,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                UNKNOWN_VALUE,
                errorMessage,
                errorMessage,
                errorMessage,
                errorMessage
            );
        }
    }

    /**
     * Determines health status based on heap usage percentage and thread count.
     *
     * @param heapUsagePercent heap memory usage percentage
     * @param threadCount total thread count
     * @return appropriate health status
     */
    private HealthStatusEnum determineStatus(double heapUsagePercent, int threadCount) {
        // Thresholds are strict: exactly 90% heap or exactly 2000 threads is still only WARNING.
        if (heapUsagePercent > MEMORY_CRITICAL_THRESHOLD || threadCount > THREAD_CRITICAL_THRESHOLD) {
            return HealthStatusEnum.DOWN;
        } else if (heapUsagePercent > MEMORY_WARNING_THRESHOLD || threadCount > THREAD_WARNING_THRESHOLD) {
            return HealthStatusEnum.WARNING;
        }
        return HealthStatusEnum.UP;
    }

    /**
     * Formats bytes to human-readable format.
     *
     * @param bytes number of bytes
     * @return formatted string with appropriate unit
     */
    private String formatBytes(long bytes) {
        if (bytes < BYTES_IN_KB) {
            return bytes + " B";
        }

        int exp = (int) (Math.log(bytes) / Math.log(BYTES_IN_KB));
        String pre = "KMGTPE".charAt(exp - 1) + "";

        return String.format("%.1f %sB", bytes / Math.pow(BYTES_IN_KB, exp), pre);
    }

    /**
     * Formats uptime in human-readable format.
     *
     * @param uptimeMs uptime in milliseconds
     * @return formatted uptime string
     */
    private String formatUptime(long uptimeMs) {
        // Integer division truncates at each step; 90061000 ms is 1 day 1 h 1 m 1 s and prints "1d
        // 1h 1m 1s".
        long seconds = uptimeMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return String.format("%dd %dh %dm %ds", days, hours % 24, minutes % 60, seconds % 60);
        } else if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes % 60, seconds % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    /**
     * Immutable record containing all system metrics collected during health check.
     * This class groups related data together and simplifies parameter passing.
     */
    private record SystemMetrics(
        HealthStatusEnum status,
        String javaVersion,
        String javaVendor,
        String javaHome,
        String uptime,
        String cpuUsage,
        String jvmCpuUsagePercent,
        String cpuTotalUsagePercent,
        String memoryUsagePercent,
        String freeMemory,
        String totalMemory,
        String heapMemoryUsagePercent,
        String heapMemory,
        String nonHeapMemory,
        String threads,
        String processors
    ) {
    }
}
