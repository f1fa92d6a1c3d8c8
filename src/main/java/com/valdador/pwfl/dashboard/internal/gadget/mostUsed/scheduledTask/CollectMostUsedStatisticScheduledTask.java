/*
 * Recomputes usage statistics from scratch: it pages through audits of the tracked types started
 * within the last period days and counts them per converter key in an in-memory map. It then
 * deletes every stored MostUsed row and saves one row per key. All pages are read and converted
 * before the delete, so a conversion failure leaves the old rows in place.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.scheduledTask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.audit.AuditCoreService;
import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.FilterConfigCore;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service.MostUsedService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class CollectMostUsedStatisticScheduledTask {

    private static final int BUFFER_SIZE = 1000;

    @Autowired
    private AuditCoreService auditCoreService;
    @Autowired
    private MostUsedService mostUsedService;
    @Autowired
    private AuditToMostUsedKeyConverterService auditToMostUsedKeyConverterService;

    /**
     * Registers the task with a single integer parameter, period, defaulting to 31 days.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("collect_most_used_statistics_scheduled_task")
                .name("collect_most_used_statistics")
                .cancelable()
                .parameter()
                .id("period")
                .name("collect_most_used_statistics_parameter_period_name")
                .description("collect_most_used_statistics_parameter_period_desc")
                .type(Types.INTEGER)
                .defaultValue(31)
                .create();
    }

    public void execute(@Param("period") Integer period) throws IOException {
        Map<MostUsedKey, Long> stats = new HashMap<>();

        // With period 31 the window starts 31 × 86,400,000 = 2,678,400,000 ms ago; the long
        // literals keep the product from overflowing int.
        FilterConfigCore filterConfigCore = FilterConfigCore.builder()
                .auditStartedFrom(System.currentTimeMillis() - period * 24L * 60L * 60L * 1000L)
                .auditTypes(MostUsedAuditTypes.auditTypes.stream().map(Enum::name).collect(Collectors.toList()))
                .build();
        CountedResult<AuditDtoCore> auditCoreDtoCountedResult = auditCoreService.getAudits(filterConfigCore, 0, BUFFER_SIZE, "auditStarted", SortDirection.ASC);
        processAudits(auditCoreDtoCountedResult, stats);
        // Later pages start at i × 1000; with a total of 2,500, i takes the values 1 and 2,
        // fetching offsets 1000 and 2000, and the loop stops at 3000. The long cast keeps the
        // comparison from overflowing.
        for (int i = 1; i * (long) BUFFER_SIZE < auditCoreDtoCountedResult.getTotal(); i++) {
            auditCoreDtoCountedResult = auditCoreService.getAudits(filterConfigCore, i * BUFFER_SIZE, BUFFER_SIZE, "auditStarted", SortDirection.ASC);
            processAudits(auditCoreDtoCountedResult, stats);
        }

        // Keys absent from this period's audits lose their rows, since the table is replaced
        // rather than merged.
        mostUsedService.deleteAll();
        stats.forEach((mostUsedKey, integer) -> {
            MostUsed mostUsed = MostUsed.builder()
                    .userId(mostUsedKey.getUserId())
                    .type(mostUsedKey.getType())
                    .param(mostUsedKey.getParam())
                    .count(integer)
                    .build();
            mostUsedService.save(mostUsed);
        });
    }

    public void processAudits(CountedResult<AuditDtoCore> auditCoreDtoCountedResult, Map<MostUsedKey, Long> stats) {
        for (AuditDtoCore auditDtoCore : auditCoreDtoCountedResult.getData()) {
            MostUsedKey mostUsedKey = auditToMostUsedKeyConverterService.convert(auditDtoCore);

            // Repeated keys accumulate: three audits of one view by one user end as count 3.
            Long count = stats.getOrDefault(mostUsedKey, 0L);
            stats.put(mostUsedKey, count + 1);
        }
    }
}
