/*
 * JPA entity that links one scheduled-task history record to one stored custom file. Each link is
 * its own row, with an id drawn from the pm_st_result_file_seq sequence. The result-file helper
 * creates these rows. It also deletes them together with the file they reference.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_st_result_file")
@SequenceGenerator(name = "pm_st_result_file_seq", sequenceName = "pm_st_result_file_seq")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskResultFile {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="pm_st_result_file_seq")
	private Long id; 
	
	/**
	 * Foreign-key column history_id. The helper's bulk deletes join through this association to
	 * filter on the history's startDate and task.
	 */
	@OneToOne
	@JoinColumn(name="history_id")
	private ScheduledTaskHistory history;
	
	/**
	 * Foreign-key column file_id. Deleting a link reads this file's id first and then removes the
	 * file itself.
	 */
	@OneToOne
	@JoinColumn(name="file_id")
	private CustomFileEntity file;
}
