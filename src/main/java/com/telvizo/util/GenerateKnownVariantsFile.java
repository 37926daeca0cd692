/*
 * Produces temporary .bed files holding the entries of known-variant sites and hands back their
 * paths. generateKnownVarFileList can first load a site's entries from its site file through
 * ReadKnownVariantsFromFile, save them through the entry DAO and flag the site as stored. Then,
 * per site, createTempFile copies an empty template into a timestamped file in the application
 * temp directory and appends a header built from the site's column names. The file goes to the
 * DAO's GET_ENTITY_BY_ID call under the FILE_PATH key. Paths gather in a static list shared by all
 * instances, and generateFile does the same for one id.
 */
package com.telvizo.util;

import com.telvizo.auth.utility.AuthUtility;
import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.KnownVariantSite;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenerateKnownVariantsFile {

	/**
	 * Static, so shared by every instance; cleared at the start of each generateKnownVarFileList
	 * call and handed out by reference, so a later call changes a list an earlier caller still
	 * holds.
	 */
	protected static List<String> kvFilePaths = new ArrayList<String>();

	protected String variant_id;
	protected List<String> varIDList = new ArrayList<String>();
	protected List<String> sampleNamesList = new ArrayList<String>();

	private IGPREntityDao kvDao;

	public List<String> generateKnownVarFileList(List<String> variantIDs, boolean isSaved) {
		// The caller's list is kept by reference, not copied.
		varIDList = variantIDs;
		kvFilePaths.clear();
		IGPRFactory instance = MostUsedBeans.getIgprFactoryInstance();
		IGPREntityDao knownVariantEntryDAO = instance.getGPREntityDao("KnownVariantEntryDAO");

		// When the connection check fails the result is null, and the shared path list has already
		// been cleared.
		if (knownVariantEntryDAO.checkConnection()) {
			for (String varintID : varIDList) {
				variant_id = varintID;
				if (!isSaved) {
					System.out.println("IS_SITE_IN_ELASTIC_SEARCH=" + isSaved);
					// read the site's entries from its bed file and save them

					ReadKnownVariantsFromFile varReader = new ReadKnownVariantsFromFile();
					ArrayList<KnownVariantEntry> variantEntries = varReader.getVariantEntriesFromBedFile(variant_id);
					try {
						for (KnownVariantEntry knownVarEntry : variantEntries) {
							knownVariantEntryDAO.saveEntity(knownVarEntry);
						}
						System.out.println("IS_SITE_IN_ELASTIC_SEARCH=" + true);
						HashMap<Object, Object> siteAttributes = new HashMap<Object, Object>();
						siteAttributes.put("IS_SITE_IN_ELASTIC_SEARCH", "true");
						IGPREntityDao siteDao = instance.getGPREntityDao("KnownVariantSiteDao");
						// This runs only after every entry of the site was saved, setting the site
						// attribute IS_SITE_IN_ELASTIC_SEARCH to the string "true".
						siteDao.updateEntityData(variant_id, "UPDATE_SITE_ATTRI", null, siteAttributes);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure returns null for the whole batch, though paths added for
						// earlier sites stay in the shared list.
						return null;
					}
				}

				// Now call getEntityData with
				// GET_ENTITY_BY_ID for all
				// required variant files

				File tempFile = createTempFile(varintID);
				try {
					Map<Object, Object> map = new HashMap<Object, Object>();
					map.put("FILE_PATH", tempFile);
					knownVariantEntryDAO.getEntityData(varintID, "GET_ENTITY_BY_ID", map);
					// createTempFile returns null on an IO error; the DAO is then given a null
					// FILE_PATH and no path is recorded.
					if (tempFile != null) {
						kvFilePaths.add(tempFile.getAbsolutePath());
					}

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			return kvFilePaths;

		}
		return null;
	}

	public File generateFile(String id) {
		File tempFile = null;
		IGPRFactory instance;
		// An injected DAO is preferred; the factory is only the fallback.
		IGPREntityDao knownVarEntrydao = getKvDao();

		if (knownVarEntrydao == null) {
			instance = MostUsedBeans.getIgprFactoryInstance();
			knownVarEntrydao = instance.getGPREntityDao("KnownVariantEntryDAO");
		}

		if (knownVarEntrydao.checkConnection()) {
			tempFile = createTempFile(id);
			try {
				Map<Object, Object> map = new HashMap<Object, Object>();
				map.put("FILE_PATH", tempFile);
				knownVarEntrydao.getEntityData(id, "GET_ENTITY_BY_ID", map);
				return tempFile;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	private File createTempFile(String id) {

		String vcfName = "";
		String tempFileName = "";
		File tempFile = null;
		Path target;
		String header = "";

		try (InputStream inputStream = PropertyFileReaderWriter.getStream("EMPTY_VCF")) {
			long timeStamp = System.currentTimeMillis();
			vcfName = id;
			tempFileName = PipelineUtil.getProperty("APPLICATION_TEMP_DIR") + vcfName + "_" + timeStamp;
			// Truncation happens only on Windows and counts the temp directory prefix; ".bed" is
			// added afterwards, so the full name can reach 254 characters.
			if (tempFileName.length() > 250 && AuthUtility.isWin32) {
				tempFileName = tempFileName.substring(0, 250);
			}
			tempFile = new File(tempFileName + ".bed");
			System.out.println(tempFileName + ".bed");
			// The file is removed when the JVM exits normally, so a returned path stays valid only
			// for the life of the process.
			tempFile.deleteOnExit();
			target = Paths.get(tempFile.getAbsolutePath());
			Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);

			header = getVCFHeaderfromDB(id);
			System.out.println(header);
			if (!header.trim().isEmpty()) {
				addHeader(tempFile, header);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return tempFile;

	}

	private String getVCFHeaderfromDB(String id) {
		String vcfHeader = "";
		String[] newheader;
		IGPRFactory igprFactoryInstance = MostUsedBeans.getIgprFactoryInstance();
		IGPREntityDao gprEntityDAO = igprFactoryInstance.getGPREntityDao("KnownVariantSiteDao");
		KnownVariantSite entity = (KnownVariantSite) gprEntityDAO.getEntityByID(id);
		vcfHeader = entity.getColumnNames();
		String header = "#";
		// Column names "Chr;Start;Stop" become "#Chr\tStart\tStop"; null or empty names fall back
		// to the fixed six-column header.
		if (vcfHeader != null && !vcfHeader.isEmpty()) {
			newheader = vcfHeader.split(";");
			for (int i = 0; i < newheader.length; i++) {
				if (i == 0) {
					header += newheader[i];
				} else {
					header += "\t" + newheader[i];
				}
			}
		} else {
			header = getKnownVarVCFHeader();
		}
		return header;

	}

	private void addHeader(File tempFile, String header) {
		try (FileWriter fileWriter = new FileWriter(tempFile, true); PrintWriter writer = new PrintWriter(fileWriter);) {

			// The blank line puts the header on its own line after whatever the template copy left
			// in the file.
			writer.println();
			writer.println(header);
			fileWriter.close();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static List<String> getKnownVarFileList() {
		// Returns the live shared list, which the next generateKnownVarFileList call clears.
		return kvFilePaths;
	}

	private String getKnownVarVCFHeader() {
		return "#Chr\tStart\tStop\tAllele\tType\tComments";
	}

	public IGPREntityDao getKvDao() {
		return kvDao;
	}

	public void setKvDao(IGPREntityDao kvDao) {
		this.kvDao = kvDao;
	}
}
