/*
 * Converts a workflow package model into an XPDL document string. The public buildBy takes one
 * creation time, passes it to a shared XpdlBuilder, and appends each process in turn. For each
 * process it adds variables, places activities in a single row at fixed spacing, and draws each
 * transition from the right edge of its source block to the left edge of its target. It then
 * places start and end points before the first activity and after the last one. Each process's
 * attachment directory id comes from a replaceable supplier, which by default returns a random
 * UUID.
 */
package com.valdador.pwfl.xpdl.builder;

import com.valdador.pwfl.workflow.process.map.Activity;
import com.valdador.pwfl.workflow.process.map.Transition;
import com.valdador.pwfl.workflow.process.map.Variable;
import com.valdador.pwfl.workflow.process.map.VariableRef;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

@Service
class XpdlBuilderServiceImpl implements XpdlBuilderService {

    /**
     * Diagram layout sizes. Width plus margin gives a horizontal step of 140 from one activity to
     * the next.
     */
    private static final int ACTIVITY_BLOCK_WIDTH = 90;
    private static final int ACTIVITY_BLOCK_HEIGHT = 60;
    private static final int ACTIVITY_BLOCK_MARGIN = 50;
    private static final int WORKFLOW_POINT_SIZE = 40;
    private static final int PARTICIPANT_LABEL_OFFSET = 30;

    /**
     * Called once per process, so each process gets its own directory id unless a fixed supplier
     * is injected through the setter.
     */
    private Supplier<String> attachmentDirectoryIdGenerator = () -> UUID.randomUUID().toString();

    @Override
    public String buildBy(com.valdador.pwfl.workflow.process.map.Package pkg) {
        return buildBy(pkg, LocalDateTime.now());
    }

    /**
     * One timestamp is reused for the package, every process and every variable, so passing a
     * fixed value makes the dates in the output repeatable.
     */
    String buildBy(final com.valdador.pwfl.workflow.process.map.Package pkg, final LocalDateTime createdTimestamp) {
        XpdlBuilder xpdlBuilder = new XpdlBuilder()
                .withPackageId(pkg.getId())
                .withPackageName(pkg.getName())
                .withAuthor("ExampleCorp")
                .withCreated(createdTimestamp);
        for (com.valdador.pwfl.workflow.process.map.Process process : pkg.getProcesses()) {
            appendProcess(createdTimestamp, process, xpdlBuilder);
        }
        return xpdlBuilder.build();
    }

    private void appendProcess(final LocalDateTime createdTimestamp,
                               final com.valdador.pwfl.workflow.process.map.Process process,
                               final XpdlBuilder xpdlBuilder) {
        // Activities and workflow points below use the same participant id, so the id must match
        // across all of them.
        XpdlProcessBuilder processBuilder = XpdlProcessBuilder.create(process.getId(), process.getName())
                .withCreated(createdTimestamp)
                .withAttachmentDirectory(attachmentDirectoryIdGenerator.get())
                .addParticipant(XpdlParticipantBuilder.create("uczestnik_1", "Uczestnik 1"));
        xpdlBuilder.addProcess(processBuilder);
        for (Variable variable : process.getVariables()) {
            // Each variable's type picks the matching factory, and both the creation and
            // modification dates are set to the shared timestamp.
            XpdlVariableBuilder variableBuilder = switch (variable.getType()) {
                case STRING -> XpdlVariableBuilder.createString(variable.getId(), variable.getName());
                case INTEGER -> XpdlVariableBuilder.createInteger(variable.getId(), variable.getName());
                case FLOAT -> XpdlVariableBuilder.createFloat(variable.getId(), variable.getName());
                case BOOLEAN -> XpdlVariableBuilder.createBoolean(variable.getId(), variable.getName());
                case DATE -> XpdlVariableBuilder.createDate(variable.getId(), variable.getName());
                case DATE_TIME -> XpdlVariableBuilder.createDateTime(variable.getId(), variable.getName());
            };
            variableBuilder = variableBuilder
                    .withCreationDate(createdTimestamp)
                    .withModificationDate(createdTimestamp);
            processBuilder.addVariable(variableBuilder);
        }
        // Worked layout: the start point sits at x=80, and the first activity at 80+40+50=170.
        final int processStartX = 80;
        final int processStartY = ACTIVITY_BLOCK_MARGIN;
        int processEndX = processStartX + WORKFLOW_POINT_SIZE + ACTIVITY_BLOCK_MARGIN;
        // The Y position never changes, so every activity and both workflow points share one row.
        int processEndY = processStartY;

        // Activities are laid out left to right in a single row
        for (Activity activity : process.getActivities()) {
            // Variable refs are sorted by position, so the XPDL order follows that field rather
            // than the list order.
            final List<XpdlActivityVariableBuilder> activityVariables = activity.getVariableRefs().stream()
                    .sorted(Comparator.comparing(VariableRef::getPosition))
                    .map(variableRef -> new XpdlActivityVariableBuilder(variableRef.getId(), variableRef.isEditable()))
                    .toList();
            final XpdlActivityBuilder activityBuilder = XpdlActivityBuilder.create(activity.getId(), activity.getName(), "uczestnik_1", processEndX, processEndY)
                    .withVariables(activityVariables);
            processBuilder.addActivity(activityBuilder);
            // With three activities, the X positions are 170, 310 and 450, and the loop leaves
            // processEndX at 590, where the end point is placed.
            processEndX += ACTIVITY_BLOCK_WIDTH + ACTIVITY_BLOCK_MARGIN;
        }
        for (Transition transition : process.getTransitions()) {
            // This lookup searches only activities already added, so activities must be appended
            // before transitions. An id not found among them makes orElseThrow throw
            // NoSuchElementException.
            final XpdlActivityBuilder fromActivityBuilder = processBuilder.getActivities().stream()
                    .filter(candidate -> candidate.getId().equals(transition.getFromActivityId()))
                    .findFirst().orElseThrow();
            final XpdlActivityBuilder toActivityBuilder = processBuilder.getActivities().stream()
                    .filter(candidate -> candidate.getId().equals(transition.getToActivityId()))
                    .findFirst().orElseThrow();
            // The line runs from the source's right edge to the target's left edge, both at the
            // label offset below the block's top, and an arrow is drawn at the target end.
            final XpdlTransitionBuilder transitionBuilder = XpdlTransitionBuilder.create(
                            transition.getId(), transition.getFromActivityId(), transition.getToActivityId())
                    .addLinePath(XpdlLinePathBuilder.create()
                            .moveTo(fromActivityBuilder.getXOffset() + ACTIVITY_BLOCK_WIDTH,
                                    fromActivityBuilder.getYOffset() + PARTICIPANT_LABEL_OFFSET)
                            .lineTo(toActivityBuilder.getXOffset(),
                                    toActivityBuilder.getYOffset() + PARTICIPANT_LABEL_OFFSET)
                            .closePath())
                    .addLinePath(XpdlLinePathBuilder.create()
                            .rightArrow(toActivityBuilder.getXOffset(), toActivityBuilder.getYOffset() + PARTICIPANT_LABEL_OFFSET));
            processBuilder.addTransition(transitionBuilder);
        }
        // With no activities, get(0) throws IndexOutOfBoundsException. Start and end link to the
        // first and last activities in list order, whatever the transitions say.
        final Activity firstActivity = process.getActivities().get(0);
        final Activity lastActivity = process.getActivities().get(process.getActivities().size() - 1);
        processBuilder.addWorkflowStart(XpdlWorkflowPointBuilder.create("uczestnik_1", firstActivity.getId(), processStartX, processStartY + 10))
                .addWorkflowEnd(XpdlWorkflowPointBuilder.create("uczestnik_1", lastActivity.getId(), processEndX, processEndY + 10));
    }

    /**
     * Replaces the per-process id source, for example with a constant supplier to get repeatable
     * output.
     */
    public void setAttachmentDirectoryIdGenerator(final Supplier<String> attachmentDirectoryIdGenerator) {
        this.attachmentDirectoryIdGenerator = attachmentDirectoryIdGenerator;
    }
}
