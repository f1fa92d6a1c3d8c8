package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.LocalDateTime;

/**
 * A substitution: the substitute works for the substituted user in a process (and role, when
 * given) from the start date until the finish date (open-ended without one). The dates are kept
 * as epoch milliseconds (lStartDate, lFinishDate), which the queries compare.
 */
@Entity
@Table(name = "pm_substitutions")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_substitutions_id_seq", sequenceName = "pm_substitutions_id_seq")
public class Substitution implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_substitutions_id_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "substitute")
    private User substitute;

    @ManyToOne
    @JoinColumn(name = "substituted")
    private User substituted;

    @ManyToOne
    @JoinColumn(name = "role")
    private Role role;

    @Column(name = "processdefid")
    private String processDefId;

    @Column(name = "lstartdate")
    private Long lStartDate;

    @Column(name = "lfinishdate")
    private Long lFinishDate;

    @Transient
    public LocalDateTime getStartDate() {
        return lStartDate != null ? new LocalDateTime(lStartDate) : null;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.lStartDate = startDate != null ? startDate.toDateTime().getMillis() : null;
    }

    @Transient
    public LocalDateTime getFinishDate() {
        return lFinishDate != null ? new LocalDateTime(lFinishDate) : null;
    }

    /**
     * A finish date without a time of day (midnight) means the whole day: it is moved to the last
     * millisecond of that day.
     */
    public void setFinishDate(LocalDateTime finishDate) {
        setFinishDate(finishDate, true);
    }

    /**
     * @param wholeDay whether a finish date at midnight is moved to the end of its day; false keeps
     *                 the date exactly as given
     */
    public void setFinishDate(LocalDateTime finishDate, boolean wholeDay) {
        if (finishDate != null && wholeDay && finishDate.getMillisOfDay() == 0) {
            finishDate = finishDate.plusDays(1).minusMillis(1);
        }
        this.lFinishDate = finishDate != null ? finishDate.toDateTime().getMillis() : null;
    }
}
