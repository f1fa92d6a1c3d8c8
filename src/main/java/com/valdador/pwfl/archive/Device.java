package com.valdador.pwfl.archive;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A storage device of the archive: a folder on disk (devicePath) with a size and the free space
 * left after its directories took theirs, both in MB (row of pm_devices).
 */
@Entity
@Table(name = "pm_devices")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_devices_id_seq", sequenceName = "pm_devices_id_seq", allocationSize = 1)
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_devices_id_seq")
	@Column(name = "id")
	private Long id;

	@Column(name = "devicename")
	private String deviceName;

	@Column(name = "devicepath", length = 4000)
	private String devicePath;

	@Column(name = "devicesize")
	private Long deviceSize;

	@Column(name = "devicefreespace")
	private Long deviceFreeSpace;

	@OneToMany(mappedBy = "device", fetch = FetchType.LAZY)
	private Set<Directory> directories = new HashSet<>();
}
