package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.archive.exception.RemovingDirWithDocClassException;
import com.valdador.pwfl.archive.exception.RemovingRootDirectoryException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that provides methods for directories and devices processing.
 *
 */

@Slf4j
@Service("archiveService")
@Provides(ArchiveStorageService.class)
public class ArchiveStorageServiceImpl implements ArchiveStorageService {
	
	@Autowired
	private DirectoryDao directoryDao;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private QueryExecutor queryExecutor;
	@Autowired
	private DocumentClassDao documentClassDao;
	@Autowired
	private MessageHelperBean messageHelper;

	private void validateDevice(Device device) throws DeviceNotExistOnDiskException {
		device.setDeviceName(device.getDeviceName());

		if (StringUtils.isEmpty(device.getDeviceName())) {
			throw new IllegalArgumentException(messageHelper.getMessage("Prosze_podac_nazwe_urzadzenia"));
		}

		if (device.getDeviceSize() == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Rozmiar_urzadzenia_jest_wymagany"));
		}

		if (device.getDeviceSize() < 0L) {
			throw new IllegalArgumentException(messageHelper.getMessage("Rozmiar_urzadzenia_nie_moze_byc_ujemny"));
		}

		// Appending a separator before normalizing makes the stored path always end in one
		// separator, so resolveDirectoryPath can concatenate the device path and a relative
		// directory path directly. FilenameUtils.normalize returns null for a path that climbs
		// above its root with "..", and the path is then stored as null. A null device path throws
		// NullPointerException here, before the existence check.
		String path = FilenameUtils.normalize(device.getDevicePath().trim() + File.separator);
		log.info("Konwertuje \u015bcie\u017ck\u0119 do postaci: " + path);
		device.setDevicePath(path);

		// The existence check runs on the normalized path, so the device folder must already be on
		// disk; this method never creates it.
		File deviceDirectory = new File(device.getDevicePath().trim());
		if (!deviceDirectory.exists()) {
			throw new DeviceNotExistOnDiskException(
					messageHelper.getMessage("Brak_urzadzenia_pod_podana_sciezka") + ". "
							+ messageHelper.getMessage("Sprawdz_prosze_czy_podana_sciezka_istnieje_na_dysku"));

		}
	}

	/**
	 * Creates new device.
	 *
	 * @param device
	 *            New device to create.
	 * @throws DeviceNotExistOnDiskException
	 * @see Device
	 * @see DeviceDao
	 */
	@Override
	@Transactional
	public void createDevice(Device device) throws DeviceNotExistOnDiskException {
		// Free space starts equal to the full size because a new device holds no directories. It
		// is set before validation, so a rejected device is still left with this value changed on
		// the caller's object.
		device.setDeviceFreeSpace(device.getDeviceSize());
		validateDevice(device);
		// The name check runs after validation, so a missing or empty name fails with the
		// validation message rather than a lookup. The check and the save are two separate steps
		// and do not lock out a concurrent insert with the same name.
		if (getDevice(device.getDeviceName()) != null) {
			throw new ServiceException(messageHelper.getMessage("Urzadzenie_o_podanej_nazwie_juz_istnieje"));
		}
		deviceDao.save(device);
	}

	/**
	 * Creates new device.
	 *
	 * @param device
	 *            New device to create.
	 * @return created device id.
	 * @throws DeviceNotExistOnDiskException
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public Long addDevice(Device device) throws DeviceNotExistOnDiskException {
		// Same sequence as createDevice, but the identifier produced by the save is returned.
		device.setDeviceFreeSpace(device.getDeviceSize());
		validateDevice(device);
		if (getDevice(device.getDeviceName()) != null) {
			throw new ServiceException(messageHelper.getMessage("Urzadzenie_o_podanej_nazwie_juz_istnieje"));
		}
		return deviceDao.save(device);
	}

	/**
	 * Allows no nesting: "<a<b>>" fails on the second '<', a '>' with nothing open fails, and text
	 * left open at the end fails. An empty string or a name without brackets counts as balanced.
	 */
	private boolean areBracketsBalanced(String name) {
		int openBracketsCount = 0;

		for (char ch : name.toCharArray()) {
			if (ch == '<') {
				openBracketsCount++;
				if (openBracketsCount > 1) {
					return false;
				}
			} else if (ch == '>') {
				if (openBracketsCount == 0) {
					return false;
				} else {
					openBracketsCount--;
				}
			}
		}

		return openBracketsCount == 0;
	}

	/**
	 * Checks if found markups are valid <DD>, <RR>, <MM>, <RRRR>.
	 */
	public boolean areMarkupsValid(String name) {
		if (areBracketsBalanced(name) == false) {
			return false;
		}

		// Only these four whole tokens are accepted. generateDirectoryNameForDate replaces each of
		// them with part of a date.
		String[] correctMarkups = { "<DD>", "<RR>", "<MM>", "<RRRR>" };

		// Brackets holding non-word characters, such as "<a-b>", are not matched and so are not
		// rejected here. An empty "<>" is matched and rejected.
		Pattern pattern = Pattern.compile("<\\w*>");
		Matcher matcher = pattern.matcher(name);

		while (matcher.find()) {
			String markup = matcher.group();
			if (Arrays.asList(correctMarkups).contains(markup) == false) {
				return false;
			}
		}
		return true;
	}

	private void validateDirectory(Directory directory)
			throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		String directoryName = directory.getDirectoryName();

		if (StringUtils.isEmpty(directoryName)) {
			throw new IllegalArgumentException(messageHelper.getMessage("Katalog_musi_posiadac_nazwe"));
		}

		// Rejects path separators and the characters Windows forbids in file names. '<' and '>'
		// are left out of this set because they mark date tokens, which areMarkupsValid checks.
		Matcher matcher = Pattern.compile("[/\\\\:\"|?*]+").matcher(directoryName);
		if (matcher.find() || areMarkupsValid(directoryName) == false) {
			throw new IllegalArgumentException(messageHelper.getMessage("Nazwa_katalogu_posiada_niedozwolone_znaki"));
		}
		if (directory.getDirectorySize() == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Katalog_musi_posiadac_rozmiar"));
		}
		if (directory.getDirectorySize() < 0L) {
			throw new IllegalArgumentException(messageHelper.getMessage("Rozmiar_katalogu_nie_moze_byc_ujemny"));
		}
		if (directory.getDirectoryThreshold() == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Katalog_musi_posiadac_prog_przepelnienia"));
		}

		if (directory.getDevice() == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Katalog_musi_posiadac_zdefiniowane_urzadzenie"));
		}

		// A device given by name alone is resolved to the stored entity, so later steps can rely
		// on getId(). A device given with an id is used as passed, and its free space comes from
		// that object, not from a reload.
		if (directory.getDevice().getId() == null && StringUtils.isEmpty(directory.getDevice().getDeviceName())) {
			throw new IllegalArgumentException(messageHelper.getMessage("Urzadzenie_nie_ma_zdefiniowanego_id_oraz_nazwy"));
		}

		if (directory.getDevice().getId() == null) {
			String deviceName = directory.getDevice().getDeviceName();
			Device device = getDevice(deviceName);

			if (device == null) {
				throw new DeviceNotFoundException(
						messageHelper.getMessage("Nie_znaleziono_urzadzenia_o_nazwie") + ": " + deviceName);
			}

			directory.setDevice(device);
		}

		if (directoryDao.directoryWithNameAlreadyExists(directory)) {
			throw new ServiceException(messageHelper.getMessage("Katalogi_o_tych_samych_nazwach_nie_moga_znajdowac_sie_w_tym_samym_katalogu"));
		}

		Device device = directory.getDevice();
		// A device with no free space recorded is treated as empty, so its whole size is
		// available.
		Long dFreeSpace = Optional.ofNullable(device.getDeviceFreeSpace()).orElse(device.getDeviceSize());
		// Only the device's capacity is checked. Nothing compares a child's size with the size of
		// its parent directory.
		if (dFreeSpace < directory.getDirectorySize()) {
			throw new NotEnoughSpaceOnDeviceException(messageHelper.getMessage("Brak_dostepnej_przestrzeni_dostepna_przestrzen_na_urzadzeniu") + " "
					+ device.getDeviceName() + " " + messageHelper.getMessage("to") + " " + dFreeSpace + ". "
					+ messageHelper.getMessage("Rozmiar_katalogu_to") + " " + directory.getDirectorySize());
		}
	}

	/**
	 * Finds and returns device with given name and attributes to join
	 *
	 * @param name   Name of device to find.
	 * @param joins
	 * @return Device with given name.
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public Device getDevice(String name, String... joins) {
		return this.deviceDao.getByField("deviceName", name, joins);
	}

	/**
	 * Creates every level from the root ancestor down to this directory below the device path.
	 * Files.createDirectories accepts folders that already exist, so repeating the call is
	 * harmless. Date tokens resolve against the current time.
	 */
	private void createDirectoryOnDisk(Directory directory) throws IOException {
		List<String> paths = getPathsToCreate(directory);
		Device device = this.deviceDao.get(directory.getDevice().getId());
		String directoryPath = device.getDevicePath();

		for (String path : paths) {
			directoryPath = directoryPath + File.separator + path;
			String fileDirectoryPath = new File(directoryPath).getPath();
			Files.createDirectories(Paths.get(fileDirectoryPath));
		}
	}

	/**
	 * Walks up through rootDir, collecting names leaf-first, then reverses them. For example,
	 * "<RRRR>" under "Archive" gives ["Archive", "2024"]. A cycle in rootDir would never end this
	 * loop.
	 */
	private List<String> getPathsToCreate(Directory directory) {
		List<String> splitPath = new ArrayList<>();
		splitPath.add(generateDirectoryName(directory.getDirectoryName()));

		Directory parentDirectory = directory.getRootDir();
		if (parentDirectory != null) {
			// Only the first parent is reloaded. Higher ancestors are reached through its lazy
			// rootDir links inside the current transaction.
			parentDirectory = this.directoryDao.get(parentDirectory.getId());
		}

		while (parentDirectory != null) {
			splitPath.add(generateDirectoryName(parentDirectory.getDirectoryName()));
			parentDirectory = parentDirectory.getRootDir();
		}

		Collections.reverse(splitPath);
		return splitPath;
	}

	/**
	 * Creates new directory with given name.
	 *
	 * @param directory
	 *            New directory to create.
	 * @throws DeviceNotFoundException
	 * @throws NotEnoughSpaceOnDeviceException
	 * @see Directory
	 * @see DirectoryDao
	 * @see Device
	 * @see DeviceDao
	 */
	@Override
	@Transactional
	public void createDirectory(Directory directory)
			throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		addDirectory(directory);
	}

	/**
	 * Creates new directory with given name.
	 *
	 * @param directory  New directory to create.
	 * @return created directory id.
	 * @throws DeviceNotFoundException
	 * @throws NotEnoughSpaceOnDeviceException
	 * @see Directory
	 * @see DirectoryDao
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public Long addDirectory(Directory directory)
			throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		// A new directory starts fully free. This is set before validation, as in createDevice.
		directory.setDirectoryFreeSpace(directory.getDirectorySize());
		validateDirectory(directory);

		// The folders on disk are created before the database changes. If a later step fails, the
		// transaction rolls back but the folders stay on disk.
		try {
			this.createDirectoryOnDisk(directory);
		} catch (AccessDeniedException e) {
			throw new ServiceException(messageHelper.getMessage("Brak_uprawnien_do_utworzenia_katalogu"), e);
		} catch (Exception e) {
			throw new ServiceException(messageHelper.getMessage("Nie_udalo_sie_utworzyc_katalogu_na_dysku"), e);
		}

		// The device is reloaded by id, so space is subtracted from the stored value and not from
		// the object passed in. Example: a device with 1000 free and a directory of size 300
		// leaves 700.
		Device device = this.deviceDao.get(directory.getDevice().getId());
		Long deviceFreeSpace = Optional.ofNullable(device.getDeviceFreeSpace()).orElse(device.getDeviceSize());
		device.setDeviceFreeSpace(deviceFreeSpace - directory.getDirectorySize());
		this.deviceDao.update(device);

		return directoryDao.save(directory);
	}

	@Override
	@Transactional
	public String getDirectoryPath(Directory directory) {
		return resolveDirectoryPath(directory, null);
	}

	@Override
	@Transactional
	public String resolveDirectoryPath(Directory directory, WfFile wfFile) {
		Device dev = this.deviceDao.get(directory.getDevice().getId());
		String devicePath = dev.getDevicePath();
		// The path is built leaf-first by prefixing each ancestor, so no separator is added before
		// the root name. The device path must end in a separator, which validateDevice ensures.
		String directoryPath = appendDirectoryToPath(directory.getDirectoryName(), wfFile, null);
		Directory parentDirectory = directory.getRootDir();

		if (parentDirectory != null) {
			parentDirectory = this.directoryDao.get(parentDirectory.getId());
		}

		while (parentDirectory != null) {
			directoryPath = appendDirectoryToPath(parentDirectory.getDirectoryName(), wfFile, directoryPath);
			parentDirectory = parentDirectory.getRootDir();
		}

		String fullPath = devicePath + directoryPath;
		log.info("Resolved path for directory {} is [{}]", directory.getDirectoryName(), fullPath);
		return fullPath;
	}

	/**
	 * Returns the resolved name joined in front of currentPath. A blank currentPath means this is
	 * the first segment.
	 */
	private String appendDirectoryToPath(String directoryName, WfFile wfFile, String currentPath) {
		String path;
		if (wfFile == null) {
			path = generateDirectoryName(directoryName);
		} else {
			Calendar calDate = Calendar.getInstance();
			calDate.setTime(wfFile.getFileDate());
			path = generateDirectoryNameForDate(directoryName, calDate);
		}
		if (StringUtils.isNotBlank(currentPath)) {
			path = path + File.separator + currentPath;
		}
		return path;
	}

	private String generateDirectoryName(String directoryName) {
		return generateDirectoryNameForDate(directoryName, Calendar.getInstance());
	}

	/**
	 * <RRRR> is replaced before <RR>. The tokens do not overlap, so <RRRR> never partly matches
	 * <RR>. The result for <RR> is the last two digits of the year, and <MM> and <DD> are
	 * zero-padded. Example: for 5 March 2024, "<RRRR>-<MM>" gives "2024-03". SimpleDateFormat uses
	 * the default time zone, not the Calendar's zone.
	 */
	private String generateDirectoryNameForDate(String directoryName, Calendar date) {
		if (directoryName.contains("<RRRR>")) {
			String sDate = String.valueOf(date.get(Calendar.YEAR));
			directoryName = directoryName.replaceAll("(<RRRR>)", sDate);
			log.info("directoryName:" + directoryName);
		}

		if (directoryName.contains("<RR>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yy");
			String sDate = sdf.format(date.getTime());
			directoryName = directoryName.replaceAll("(<RR>)", sDate);
			log.info("directoryName: " + directoryName);
		}

		if (directoryName.contains("<MM>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM");
			String sDate = sdf.format(date.getTime());
			directoryName = directoryName.replaceAll("(<MM>)", sDate);
			log.info("directoryName:" + directoryName);
		}

		if (directoryName.contains("<DD>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			String sDate = sdf.format(date.getTime());
			directoryName = directoryName.replaceAll("(<DD>)", sDate);
			log.info("directoryName:" + directoryName);
		}

		return directoryName;
	}

	/**
	 * Delete device only if has no directories
	 *
	 * @param deviceName Name of device to delete.
	 * @throws RemovingDeviceWithDirException
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public void deleteDevice(String deviceName) throws RemovingDeviceWithDirException {
		// An unknown name returns null here and causes a NullPointerException on the next line.
		// The id-based overload reports this case with a message instead.
		Device device = this.deviceDao.getByField("deviceName", deviceName);
		Set<Directory> directories = device.getDirectories();

		if (!directories.isEmpty()) {
			throw new RemovingDeviceWithDirException(
					messageHelper.getMessage("Nie_mozna_usunac_urzadzenia_jezeli_sa_do_niego_przypisane_katalogi"));
		}

		this.deviceDao.delete(device);
	}

	/**
	 * Delete device only if has no directories
	 *
	 * @param id Id of device to delete.
	 * @throws RemovingDeviceWithDirException
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public void deleteDevice(Long id) throws RemovingDeviceWithDirException {
		Device device = this.deviceDao.get(id);
		if (device == null) {
			throw new ServiceException(messageHelper.getMessage("Urzadzenie_o_podanym_id_nie_istnieje"));
		}

		if (!device.getDirectories().isEmpty()) {
			throw new ServiceException(
					messageHelper.getMessage("Nie_mozna_usunac_urzadzenia_na_ktorym_zalozone_sa_katalogi_systemu"));
		}
		this.deviceDao.delete(device);
	}

	/**
	 * Force delete device, has to delete directories from filesystem and document
	 * class tables bound to these directories.
	 * <p>
	 * !!! USE WITH CAUTION
	 *
	 * @param deviceName Name of device to delete.
	 * @see Device
	 * @see DeviceDao
	 */
	@Transactional
	public void forceDeleteDeviceByName(String deviceName) {
		// Removes every device with this name. For each one, the folders of its directories are
		// deleted from disk and its document class tables are dropped, before the device row
		// itself is deleted. Space counters and directory rows are not changed here.
		DetachedCriteria dc = DetachedCriteria.forClass(Device.class);
		dc.add(Restrictions.eq("deviceName", deviceName));
		List<Device> devices = deviceDao.findByCriteria(dc);

		for (Device device : devices) {
			Set<Directory> directories = device.getDirectories();
			for(Directory directory : directories) {
				deleteDirectoryFromDisk(directory);
				Set<DocumentClass> documentClasses = directory.getDocClasses();
				for(DocumentClass documentClass: documentClasses) {
					documentClassDao.deleteDocClassTable(documentClass.getId());
				}				
			}
			this.deviceDao.delete(device);
		}
	}

	/**
	 * A missing folder or a deletion error is only logged, so callers continue even when files
	 * remain on disk.
	 */
	private void deleteDirectoryFromDisk(Directory directory) {
		String path = getDirectoryPath(directory);
		File fDir = new File(path);
		if (fDir.exists()) {
			log.info("Usuwam katalog: " + fDir.getAbsolutePath());
			try {
				FileUtils.deleteDirectory(fDir);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		} else {
			log.info("Katalog: " + fDir.getAbsolutePath() + " nie istnieje");
		}
	}

	/**
	 * 
	 * Deletes directory only if has no child directories.
	 *
	 * @param directoryName Name of directory to delete.
	 * @throws RemovingRootDirectoryException
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public void deleteDirectory(String directoryName)
			throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
		// Directory names are unique only within one parent, so this lookup by name alone can
		// match more than one row.
		Directory directory = this.directoryDao.getByField("directoryName", directoryName);

		if (directory == null) {
			throw new ServiceException(messageHelper.getMessage("Nie_znaleziono_katalogu_o_nazwie",
					new Object[] { directoryName }));
		}

		validateDirectoryRemoval(directory);
		Device device = directory.getDevice();
		// The directory's full size goes back to the device, whatever it actually used. A device
		// with no free space recorded gives a NullPointerException here. The folder on disk is
		// deleted before the rows, so a failure in the database update leaves the folder already
		// gone.
		Long lNewDeviceFreeSpace = device.getDeviceFreeSpace() + directory.getDirectorySize();
		device.setDeviceFreeSpace(lNewDeviceFreeSpace);
		deleteDirectoryFromDisk(directory);

		this.deviceDao.update(device);
		this.directoryDao.delete(directory);
	}

	/**
	 * Check if given directory has child directories.
	 *
	 * @param directory Directory to check.
	 * @return True / False.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public boolean hasChildDirectories(Directory directory) {
		return !getChildDirectories(directory).isEmpty();
	}

	/**
	 * Returns list of child directories of given directory.
	 *
	 * @param directory Directory to find children of.
	 * @return List of child directories of given directory.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public List<Directory> getChildDirectories(Directory directory) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", directory.getId()));

		return directoryDao.findByCriteria(dc);
	}

	/**
	 * Finds and returns directory with given name
	 *
	 * @param name Name of directory to find.
	 * @return Directory with given name.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Override
	@Transactional
	public Directory getDirectory(String name, String... joins) {
		return this.directoryDao.getByField("directoryName", name, joins);
	}

	/**
	 * Return list of all defined devices
	 * 
	 * @return list of device
	 */
	@Override
	@Transactional
	public List<Device> getAllDevices(String... joins) {
		return this.deviceDao.getAll(joins);
	}

	@Transactional
	public Device getDeviceById(Long deviceId, String... joins) {
		return this.deviceDao.get(deviceId, joins);
	}

	/**
	 * Return list of all defined directories
	 * 
	 * @return list of directories
	 */
	@Override
	@Transactional
	public List<Directory> getAllDirectories(String... joins) {
		return this.directoryDao.getAll(joins);
	}

	/**
	 * Updates device with given name.
	 *
	 * @param device Device to update.
	 * @see Device
	 * @see DeviceDao
	 */
	@Override
	@Transactional
	public void updateDevice(Device device) {
		this.deviceDao.update(device);
	}
	
	@Transactional
	public void updateDevice(Long id, Device device) throws DeviceNotExistOnDiskException {
		Device deviceToUpdate = this.deviceDao.get(id);
		validateDevice(device);

		// The stored name is compared with the trimmed new name, so a name that differs only in
		// surrounding spaces does not find this device itself as an existing one.
		if (!deviceToUpdate.getDeviceName().equals(device.getDeviceName().trim())) {
			Device existingDevice = getDevice(device.getDeviceName().trim());
			if (existingDevice != null) {
				throw new ServiceException(messageHelper.getMessage("Urzadzenie_o_podanej_nazwie_juz_istnieje"));
			}
			deviceToUpdate.setDeviceName(device.getDeviceName().trim());
		}

		deviceToUpdate.setDevicePath(device.getDevicePath());

		// Free space has to be worked out from the old size before the new size is set.
		deviceToUpdate.setDeviceFreeSpace(getAvailableFreeSpaceForDevice(deviceToUpdate, device));
		deviceToUpdate.setDeviceSize(device.getDeviceSize());

		this.deviceDao.update(deviceToUpdate);
	}
	
	/**
	 * Keeps the space already used and moves the capacity. Example: old size 1000 with 400 free
	 * means 600 used. A new size of 800 leaves 200 free, and a new size of 500 is rejected.
	 */
	private Long getAvailableFreeSpaceForDevice(Device deviceToUpdate, Device device) {
		Long deviceFreeSpace = Optional.ofNullable(deviceToUpdate.getDeviceFreeSpace()).orElse(deviceToUpdate.getDeviceSize());
		Long takenSpace = deviceToUpdate.getDeviceSize() - deviceFreeSpace;

		if (device.getDeviceSize() < takenSpace) {
			throw new ServiceException(messageHelper.getMessage("Brak_wystarczajacej_ilosci_wolnego_miejsca"));
		}
		return device.getDeviceSize() - takenSpace;
	}

	/**
	 * Updates directory with given name.
	 *
	 * @param directory Directory to update.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Override
	@Transactional
	public void updateDirectory(Directory directory) {
		this.directoryDao.update(directory);
	}

	@Transactional
	public void updateDirectory(Long id, Directory directory) {
		Directory directoryToUpdate = this.directoryDao.get(id);

		if (directoryToUpdate == null) {
			throw new ServiceException(messageHelper.getMessage("Katalog_o_podanym_id_nie_istnieje"));
		}

		// Only the size and threshold are copied across. The name and parent are not changed. The
		// device is taken from the incoming directory, not from the stored one.
		directoryToUpdate.setDirectoryFreeSpace(getAvailableFreeSpaceForDirectory(directoryToUpdate, directory));
		Device device = getDeviceById(directory.getDevice().getId());
		device.setDeviceFreeSpace(getAvailableFreeSpaceForDevice(device, directoryToUpdate, directory));
		directoryToUpdate.setDirectorySize(directory.getDirectorySize());
		directoryToUpdate.setDirectoryThreshold(directory.getDirectoryThreshold());

		this.directoryDao.update(directoryToUpdate);
		this.deviceDao.update(device);
	}
	
	/**
	 * Charges only the growth to the device, and any shrinkage is given back. Example: going from
	 * 300 to 500 needs 200 free on the device.
	 */
	private Long getAvailableFreeSpaceForDevice(Device device, Directory directoryToUpdate, Directory directory) {
		Long sizeDifference = directory.getDirectorySize() - directoryToUpdate.getDirectorySize();
		if (sizeDifference > 0 && device.getDeviceFreeSpace() < sizeDifference) {
			throw new ServiceException(messageHelper.getMessage("Brak_wystarczajacej_ilosci_wolnego_miejsca"));
		}
		return device.getDeviceFreeSpace() - sizeDifference;
	}
	
	/**
	 * Keeps the used space when resizing. Example: size 300 with 100 free means 200 used, so the
	 * new size must be at least 200.
	 */
	private Long getAvailableFreeSpaceForDirectory(Directory directoryToUpdate, Directory directory) {
		Long takenSpace = directoryToUpdate.getDirectorySize() - directoryToUpdate.getDirectoryFreeSpace();
		if (directory.getDirectorySize() < takenSpace) {
			throw new ServiceException(messageHelper.getMessage("Brak_wystarczajacej_ilosci_wolnego_miejsca"));
		}
		return directory.getDirectorySize() - takenSpace;
	}

	/**
	 * Get list of directories based on {@link DetachedCriteria} object
	 * 
	 * @return list of directories
	 */
	@Transactional
	public List<Directory> findDirectoriesByCriteria(DetachedCriteria dc) {
		return this.directoryDao.findByCriteria(dc);
	}
	
	/**
	 * Finds and returns directory with given id and attributes to join
	 *
	 * @param directoryId
	 * @param joins
	 * @return Directory with given id.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public Directory getDirectory(Long directoryId, String... joins) {
		return this.directoryDao.get(directoryId, joins);
	}

	/**
	 * Returns list of subdirectories of given directory id.
	 *
	 * @param rootDirectoryId id of directory to find subdirectories.
	 * @param joins
	 * @return List of subdirectories of given directory.
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public List<Directory> getSubDirectories(Long rootDirectoryId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", rootDirectoryId));
		return directoryDao.findByCriteria(dc);
	}

	/**
	 * Delete directory only if has no child directories.
	 *
	 * @param directoryId 
	 * @throws RemovingRootDirectoryException
	 * @see Directory
	 * @see DirectoryDao
	 */
	@Transactional
	public void deleteDirectory(Long directoryId)
			throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
		Directory directory = this.directoryDao.get(directoryId);

		if (directory == null) {
			throw new ServiceException(messageHelper.getMessage("Nie_znaleziono_katalogu", new Object[] { directoryId }));
		}

		validateDirectoryRemoval(directory);
		Device device = directory.getDevice();
		Long lNewDeviceFreeSpace = device.getDeviceFreeSpace() + directory.getDirectorySize();
		device.setDeviceFreeSpace(lNewDeviceFreeSpace);
		deleteDirectoryFromDisk(directory);

		this.deviceDao.update(device);
		this.directoryDao.delete(directory);
	}
	
	private void validateDirectoryRemoval(Directory directory) throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
		if (hasChildDirectories(directory)) {
			throw new RemovingRootDirectoryException(
					messageHelper.getMessage("Nie_mozna_usunac_katalogu_bedacego_katalogiem_nadrzednym"));
		}
		if (!directory.getDocClasses().isEmpty()) {
			throw new RemovingDirWithDocClassException(
					messageHelper.getMessage("Nie_mozna_usunac_katalogu_do_ktorego_sa_przypisane_klasy_dokumentow"));
		}
	}

	/**
	 * Get device to which document class is assigned.
	 *
	 * @param documentClassId
	 * 				  	   Identifier of document class that directory is assigned to.
	 * @param joins
	 * 					
	 * @return Device to which document class is assigned.
	 */
	@Transactional
	public Device getDeviceForDocumentClass(Long documentClassId, String... joins) {
		DocumentClass documentClass = this.documentClassDao.get(documentClassId,
				new String[] { "directory", "directory.device" });
		return this.deviceDao.get(documentClass.getDirectory().getDevice().getId(), joins);
	}

	/**
	 * Returns directory size (for directory and subdirectories) based on document
	 * class file size from DB.
	 *
	 * @param directory  Directory with drivers.
	 * @return size in bytes.
	 */	
	@Transactional
	public Long getDirectoryUsedSpaceFromDB(Directory directory) {
		return getDirectoryUsedSpaceFromDB(directory.getId());
	}
	
	/**
	 * Adds up files recursively through the subdirectories. Each level runs one query for its own
	 * sum and another for its children.
	 */
	private Long getDirectoryUsedSpaceFromDB(Long directoryId) {
		Long size = getDirectoryUsedSpace(directoryId);
		List<Directory> subDirectories = getSubDirectories(directoryId);
		
		if (subDirectories == null) {
			return size;
		}
		
		for (Directory subDirectory : subDirectories) {
			size = size + getDirectoryUsedSpaceFromDB(subDirectory.getId());
		}
		return size;
	}
	
	private Long getDirectoryUsedSpace(Long directoryId) { 
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("id", directoryId));
		// Outer joins keep a directory with no classes or files in the result. The sum is then
		// null and counts as 0.
		dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);
		dc.setProjection(Projections.sum("files.size"));
		
		Object result = queryExecutor.findOne(dc);
		
		long size = 0L;
		if (result != null) {
			size = Long.parseLong(result.toString());
		}
		return size;
	}

	/**
	 * Returns in MB free space of directory (based on document class file size
	 * from DB).
	 *
	 * @param directory  Directory with drivers.
	 * @return size [MB].
	 */	
	@Transactional
	public Long getDirectoryFreeSpaceFromDB(Directory directory) {
		Long usedSpace = getDirectoryUsedSpaceFromDB(directory);
		// Used space is in bytes and is converted to MB by integer division, while the directory
		// size is treated as MB. Example: 3,500,000 bytes gives 3, so 100 becomes 97.
		return directory.getDirectorySize() - (usedSpace/1024/1024);
	}

	/**
	 * Returns directory size on disc (for directory and subdirectories).
	 *
	 * @param directory  Directory with drivers.
	 * @return size in bytes.
	 */
	@Transactional
	public Long getDirectoryUsedSpaceOnDisc(Directory directory) {
		File file = new File(getDirectoryPath(directory));
		return size(file);
	}

	/**
	 * Returns free space of directory (based on system files).
	 *
	 * @param directory  Directory with drivers.
	 * @return size [MB].
	 */
	@Transactional
	public Long getDirectoryFreeSpaceOnDisc(Directory directory) {
		Long usedSpace = getDirectoryUsedSpaceOnDisc(directory);
		return directory.getDirectorySize() - (usedSpace/1024/1024);
	}

	/**
	 * Measures a single file directly, or sums a directory recursively. A path that does not exist
	 * or cannot be read counts as 0.
	 */
	private Long size(File file) {
		if(file.isFile()) {
			return file.length();
		}
		
		File[] files = file.listFiles();
		long size = 0L;
		if(files != null) {
			for(File f : files) {
				size += size(f);
			}			
		}
		return size;	
	}

	/**
	 * Returns map of all directories free spaces (based on document class file
	 * size from DB).
	 *
	 * @return Map<directory id, free space [MB]>
	 */	
	@Transactional
	public Map<Long, Long> getAllDirectoriesFreeSpaceFromDB() {

		Map<Long, Long> directoriesFreeSpace = new HashMap<>();
		List<Directory> allDirectories = getAllDirectories();
		Map<Long, Long> allDirsFilesSize = getAllDirectoriesFilesSize();
		Long usedSpace;
		Long freeSpace;

		for (Directory directory : allDirectories) {
			usedSpace = getDirectoryUsedSpace(directory, allDirectories, allDirsFilesSize);
			freeSpace = directory.getDirectorySize() - (usedSpace / 1024 / 1024);
			directoriesFreeSpace.putIfAbsent(directory.getId(), freeSpace);
		}
		return directoriesFreeSpace;
	}

	@Transactional
	public List<Directory> getDirectoriesForDevice(Long deviceId, String... joins) {
		return this.directoryDao.getDirectoriesForDevice(deviceId, joins);
	}
	
	/**
	 * One grouped query returns the file bytes for each directory, so the whole tree can be summed
	 * without a query per directory.
	 */
	private Map<Long, Long> getAllDirectoriesFilesSize() {
		Map<Long, Long> directoriesFilesSize = new HashMap<>();
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);

		ProjectionList proj = Projections.projectionList();
		proj.add(Projections.groupProperty("id"));
		proj.add(Projections.sum("files.size"));
		dc.setProjection(Projections.alias(proj, "files_size"));
		List<Object[]> result = this.queryExecutor.findByCriteria(dc);
		for (Object[] directory : result) {
			Long directoryId = (Long) directory[0];
			long directorySize = 0L;
			if (directory[1] != null) {
				directorySize = (Long) directory[1];
			}
			directoriesFilesSize.putIfAbsent(directoryId, directorySize);
		}
		return directoriesFilesSize;
	}
	
	private Long getDirectoryUsedSpace(Directory directory, List<Directory> allDirectories, Map<Long, Long> allDirectoriesFileSize) {
		// Assumes every directory has an entry in the map. A missing id would throw a
		// NullPointerException when the value is unboxed. The subdirectory filter scans the full
		// list at each node, so the cost grows with the square of the number of directories.
		Long size = allDirectoriesFileSize.get(directory.getId());
		List<Directory> subDirs = allDirectories.stream().
				filter(d -> d.getRootDir() != null && d.getRootDir().getId().equals(directory.getId())).collect(Collectors.toList());
		
		if (CollectionUtils.isNotEmpty(subDirs)) {
			for (Directory subDir : subDirs) {
				size = size + getDirectoryUsedSpace(subDir, allDirectories, allDirectoriesFileSize);
			}
		}
		return size;
	}

}
