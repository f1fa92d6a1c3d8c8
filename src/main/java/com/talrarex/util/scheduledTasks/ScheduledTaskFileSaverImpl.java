/*
 * Stores a scheduled task's result file and links it to the run's history entry, all inside one
 * Hibernate transaction.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.administration.scheduledtask.file.OutputStreamConsumer;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskFileSaver;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.io.OutputStream;

import lombok.AllArgsConstructor;

/**
 * The generated constructor takes the fields in declaration order, which ComponentTask relies on,
 * so reordering the fields changes its parameter order.
 */
@AllArgsConstructor
public class ScheduledTaskFileSaverImpl implements ScheduledTaskFileSaver {

    private ScheduledTaskHistory historyEntity;
    private CustomFileService customFileService;
    private ScheduledTaskResultFileHelper scheduledTaskResultFileHelper;
    private TransactionWrapper transactionWrapper;

    @Override
    public void saveResultFile(String fileName, OutputStreamConsumer outputStreamHandler) {
        // Without a history entry there is nothing to link the file to, so the consumer is never
        // called and no file is created.
        if (historyEntity == null) {
            return;
        }
        transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            Long newFileId = customFileService.createNewFile(fileName);
            CustomFile resultFile = customFileService.getFile(newFileId);
            // The association is saved only after the consumer has finished writing without error;
            // try-with-resources closes the stream before the catch runs.
            try (OutputStream outputStream = resultFile.openOutputStream()) {
                outputStreamHandler.writeToStream(outputStream);
                scheduledTaskResultFileHelper.saveResultFileAssociation(historyEntity, newFileId);
            } catch (IOException e) {
                // IOException, whether from writing or from closing the stream, is rethrown as
                // ServiceException so it leaves the transaction callback unchecked.
                throw new ServiceException(String.format("Failed to save scheduled task's result file \"%s\" with id %d", resultFile.getFileName(), resultFile.getId()), e);
            }
        });
    }

}
