package com.talrarex.database.scheduledTasks;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mapowanie pomiedzy obiektem a tabela z zadaniami
 */
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTasksTable {

    /**
     * Id zadania
     */
    private Long id;

    /**
     * Nazwa zadania
     */
    private String name;

    /**
     * Opis zadania
     */
    private String description;

    /**
     * Generated static id
     */
    private String staticId;

    /**
     * Czy zadanie jest aktywne
     */
    private Boolean is_active = false;

    /**
     * Czy zadanie w tym momencie jest przetwarzane
     */
    private Boolean is_processing = false;
    
    /**
     * Czy historia wykonan jest zapisywana
     */
    private Boolean saveHistory;

    /**
     * Nazwa klasy odpowiedzialnej za uruchamiane zadanie
     */
    private String class_name;

    /**
     * Nazwa metody, ktora zostanie uruchomiona
     */
    private String method_name;

    /**
     * Tryb zaplanowania
     */
    private PlanMode planMode;

    /**
     * Data pierwszego uruchomienia
     */
    private Date first_run;

    /**
     * Data kolejnego uruchomienia
     */
    private Date next_run;

    /**
     * Data ostatniego uruchomienia
     */
    private Date last_run;

    /**
     * Godzina rozpoczęcia uruchamiania zadania
     */
    private Integer startingHour;

    /**
     * Godzina zakończenia uruchamiania zadania
     */
    private Integer endingHour;

    /**
     * Czas w minutach, po jakim nastąpi wymuszone zakończenie zadania
     */
    private Long maxWorkingMinutes;

    /**
     * Wartosc okresu
     */
    private Long periodValue;

    /**
     * Jednostka okresu
     */
    private PeriodUnit periodUnit;

    /**
     * Liczba dni od końca miesiąca
     */
    private Integer daysFromMonthEnd;

    /**
     * Godzina uruchomienia zadania
     */
    private Integer targetHour;

    /**
     * Minuta uruchomienia zadania
     */
    private Integer targetMinute;

    /**
     * Wyrażenie CRON
     */
    private String cronExpression;

    /**
     * Kategoria zadania
     */
    private ScheduledTaskCategory category;

    /**
     * Lista parametrow aktualizowanego zadania
     */
    private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<>();

    /**
     * Lista użytkowników powiadamianych o błędach
     */
    private List<ScheduledTaskUserNotification> userNotifications = new ArrayList<>();

    /**
     * Lista adresów email powiadamianych o błędach
     */
    private List<ScheduledTaskEmailNotification> emailNotifications = new ArrayList<>();

    /**
     * Historia wykonan zadania
     */
    private List<ScheduledTaskHistory> historyEntries;

    /**
     * Tworzy nową instancję klasy do przechowywania zadanie w bazie danych
     * w trybie okresowym.
     * 
     * @param name      - nazwa zadania,
     * @param desc      - opis zadania,
     * @param active    - czy zadanie jest włączone
     * @param className - name klasy odpowiedzialnej za wykonanie zadania,
     * @param method    - name metody odpowiedzialnej za wykonanie zadania,
     * @param ts        - czas pierwszego uruchomienia zadania,
     * @param nr        - czas najbliższego uruchomienia zadania,
     * @param lr        - czas ostatniego uruchomienia zadania,
     * @param defaultTh - czas odświeżenia (co jaki czas uruchamiane jest zadanie).
     */
    public ScheduledTasksTable(String name, String desc, Boolean active,
            String className, String method, Date ts, Date nr, Date lr,
            Long defaultTh) {
        // Delegates with PlanMode.PERIODIC and leaves saveHistory and category null, so tasks
        // built here have neither set until a setter is called.
        this(name, desc, active, className, method, PlanMode.PERIODIC, ts, nr, lr, defaultTh, null, null);
    }

    /**
     * The timeWait argument is stored as periodValue. Its unit is not set here, so periodUnit
     * stays null unless set separately.
     */
    public ScheduledTasksTable(String name, String desc, Boolean active,
            String className, String method, PlanMode planMode, Date ts, Date nr, Date lr, Long timeWait,
    		Boolean saveHistory, ScheduledTaskCategory category) {
        this.name = name;
        this.description = desc;
        // Every instance built through this constructor gets a fresh random staticId, so
        // constructing twice for the same logical task yields two different ids. The no-arg
        // constructor leaves staticId null.
        this.staticId = UUID.randomUUID().toString();
        // A null active overwrites the false field default, so is_active can end up null.
        this.is_active = active;
        this.class_name = className;
        this.method_name = method;
        this.planMode = planMode;
        this.first_run = ts;
        this.next_run = nr;
        this.last_run = lr;
        this.periodValue = timeWait;
        this.saveHistory = saveHistory;
        this.category = category;
    }
    
    /**
     * Copies only description, id, active and name. Plan, schedule, parameters and notifications
     * are not carried over, and id is null for a task not yet persisted.
     */
    public ScheduledTaskInstanceInfo toScheduledTaskInstanceInfo() {
    	ScheduledTaskInstanceInfo scheduledTaskInfo = new ScheduledTaskInstanceInfo();
    	scheduledTaskInfo.setDescription(this.getDescription());
    	scheduledTaskInfo.setId(this.getId());
    	scheduledTaskInfo.setActive(this.getIs_active());
    	scheduledTaskInfo.setName(this.getName());
    	
    	return scheduledTaskInfo;
    }
}
