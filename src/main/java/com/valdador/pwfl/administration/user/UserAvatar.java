package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user's avatar in one size (mini or full): the uploaded image, the generated initials image and
 * the background colour of the latter. Each user has one record of each size.
 */
@Entity
@Table(name = "pm_user_avatar")
@SequenceGenerator(name = "pm_user_avatar_id_seq", sequenceName = "pm_user_avatar_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAvatar {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_avatar_id_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "userid", nullable = false)
    private User user;

    @Column(name = "mini", nullable = false)
    private boolean mini;

    @Column(name = "avatar")
    private byte[] avatar;

    @Column(name = "generatedavatar")
    private byte[] generatedAvatar;

    @Enumerated(EnumType.STRING)
    @Column(name = "backgroundcolor")
    private DivanteColor backgroundColor;
}
