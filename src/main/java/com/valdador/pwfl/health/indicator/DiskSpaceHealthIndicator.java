package com.valdador.pwfl.health.indicator;

import com.valdador.pwfl.health.HealthStatusEnum;
import com.valdador.pwfl.health.dto.DiskSpaceHealth;

import java.io.File;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Indicator for checking disk space health status.
 * <p>
 * This component performs the following checks:
 * <ul>
 *     <li>Total disk space</li>
 *     <li>Free disk space</li>
 *     <li>Used disk space</li>
 *     <li>Disk usage percentage</li>
 * </ul>
 * </p>
 * <p>
 * The health status can be:
 * <ul>
 *     <li>UP - Disk space is normal</li>
 *     <li>WARNING - Disk space is running low (less than 10GB)</li>
 *     <li>DOWN - Disk space is critically low (less than 1GB) or error occurred</li>
 * </ul>
 * </p>
 */
@Component
@Slf4j
public class DiskSpaceHealthIndicator {

    private static final long BYTES_IN_KB = 1024;
    /**
     * 1073741824 bytes; fits in int, so no long suffix is needed here.
     */
    private static final long CRITICAL_THRESHOLD = 1024 * 1024 * 1024; // 1GB
    /**
     * The L suffix on the last factor makes the product long; the int product 10737418240 would
     * overflow.
     */
    private static final long WARNING_THRESHOLD = 10 * 1024 * 1024 * 1024L; // 10GB
    /**
     * Relative to the process working directory, so the measured disk depends on where the JVM was
     * started.
     */
    private static final String DEFAULT_PATH = ".";

    /**
     * Performs health check of the disk space.
     *
     * @param basic if true, returns null (disk space check is always detailed)
     * @return disk space health status with detailed information or null for basic check
     */
    @Nullable
    public DiskSpaceHealth check(boolean basic) {
        // Basic callers get null, not a status; callers must handle the missing result.
        if (basic) {
            return null;
        }
        try {
            DiskSpaceMetrics metrics = collectDiskSpaceMetrics();

            return DiskSpaceHealth.builder()
                .status(metrics.status)
                .totalSpace(formatBytes(metrics.totalSpace))
                .freeSpace(formatBytes(metrics.availableSpace))
                .usedSpace(formatBytes(metrics.usedSpace))
                .usagePercentage(String.format("%.1f%%", metrics.usagePercentage))
                .path(metrics.absolutePath)
                .build();
        } catch (Exception e) {
            log.error("Disk space health check failed", e);
            return DiskSpaceHealth.builder()
                .status(HealthStatusEnum.DOWN)
                .error(e.getMessage())
                .build();
        }
    }

    /**
     * Collects disk space metrics for the default path.
     *
     * @return detailed disk space metrics
     */
    private DiskSpaceMetrics collectDiskSpaceMetrics() {
        File path = new File(DEFAULT_PATH);
        String absolutePath = path.getAbsolutePath();

        long totalSpace = path.getTotalSpace();
        long freeSpace = path.getFreeSpace();
        long usableSpace = path.getUsableSpace();

        // A total of zero means the space could not be determined, and it would also divide by
        // zero in the percentage below.
        if (totalSpace == 0) {
            throw new IllegalStateException("Cannot determine disk space for path: " + absolutePath);
        }

        // The smaller of free and usable space is taken, so space reserved from this JVM counts as
        // used.
        long availableSpace = Math.min(freeSpace, usableSpace);
        long usedSpace = totalSpace - availableSpace;
        // For example 100 GB total with 25 GB available gives 75.0% usage.
        double usagePercentage = ((double) usedSpace / totalSpace) * 100;

        HealthStatusEnum status = determineStatus(availableSpace);

        return new DiskSpaceMetrics(
            status,
            totalSpace,
            availableSpace,
            usedSpace,
            usagePercentage,
            absolutePath
        );
    }

    /**
     * Determines health status based on available disk space.
     *
     * @param availableSpace available space in bytes
     * @return appropriate health status
     */
    private HealthStatusEnum determineStatus(long availableSpace) {
        // Below 1 GB is DOWN, 1 GB up to below 10 GB is WARNING, 10 GB or more is UP.
        if (availableSpace < CRITICAL_THRESHOLD) {
            return HealthStatusEnum.DOWN;
        } else if (availableSpace < WARNING_THRESHOLD) {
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
        
        // exp is the largest power of 1024 not above bytes; for 1536 it is 1, giving "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(BYTES_IN_KB));
        // exp is at least 1 because bytes is at least 1024, and long values reach at most exp 6
        // (E).
        String pre = "KMGTPE".charAt(exp - 1) + "";
        
        return String.format("%.1f %sB", bytes / Math.pow(BYTES_IN_KB, exp), pre);
    }

    /**
     * Immutable record containing all disk space metrics collected during health check.
     * This class groups related data together and simplifies parameter passing.
     */
    private record DiskSpaceMetrics(
        HealthStatusEnum status,
        long totalSpace,
        long availableSpace,
        long usedSpace,
        double usagePercentage,
        String absolutePath
    ) {}
}
