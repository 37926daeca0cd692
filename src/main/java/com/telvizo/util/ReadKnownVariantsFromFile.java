/*
 * Builds lists of KnownVariantEntry from files, either one JSON object per line or a tab-separated
 * site file whose first line names the columns. The site file's path comes from the site record
 * fetched by id, and the entries are built by PipelineUtil from the header and each row. Read
 * errors are printed, and the entries gathered so far are returned.
 */
package com.telvizo.util;

import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.KnownVariantSite;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class ReadKnownVariantsFromFile {

	private KnownVariantEntry getKnownVariantEntry(String jsonstring) {
		Gson gson = new Gson();
		return gson.fromJson(jsonstring, KnownVariantEntry.class);
	}

	/**
	 * An IOException stops reading and returns the entries already parsed; a blank line parses to
	 * null, which is added to the list.
	 */
	public ArrayList<KnownVariantEntry> getVariantEntriesFromJsonFile(String variantFilePath) {
		ArrayList<KnownVariantEntry> knownVarList = new ArrayList<KnownVariantEntry>();

		try (FileReader fr = new FileReader(variantFilePath); BufferedReader br = new BufferedReader(fr)) {

			String jsonline = null;
			while ((jsonline = br.readLine()) != null) {
				KnownVariantEntry var = getKnownVariantEntry(jsonline);
				knownVarList.add(var);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return knownVarList;
	}

	public ArrayList<KnownVariantEntry> getVariantEntriesFromCommonStorageBedFile(String siteFolderPath) {
		File siteFolder = new File(siteFolderPath);
		String path = siteFolder.getParent();
		// For "/data/sites/S12/file.bed" the parent is "/data/sites/S12", so "S12" is used as the
		// site id.
		path = path.substring(path.lastIndexOf(File.separatorChar) + 1, path.length());
		return getVariantEntriesFromBedFile(path);

	}

	public ArrayList<KnownVariantEntry> getVariantEntriesFromBedFile(String variantSiteID) {
		IGPRFactory instance = MostUsedBeans.getIgprFactoryInstance();
		IGPREntityDao siteDAO = instance.getGPREntityDao("KnownVariantSiteDao");
		KnownVariantSite site = (KnownVariantSite) siteDAO.getEntityByID(variantSiteID);
		String variantFilePath = PipelineUtil.getSiteFileLocation(site.getSiteName(), site.getGenomeBuild());
		ArrayList<KnownVariantEntry> knownVarList = new ArrayList<KnownVariantEntry>();
		File filPath = new File(variantFilePath);
		try (Scanner scanner = new Scanner(filPath)) {
			int rowcnt = 0;
			ArrayList<String> headerCol = new ArrayList<String>();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				String[] split = line.split("\t");
				// The first line is always taken as the header; only its first column loses a
				// leading "#", so "#Chr\tStart" gives columns Chr and Start.
				if (rowcnt == 0) {
					for (int i = 0; i < split.length; i++) {
						String col = split[i];
						if (i == 0 && col.startsWith("#")) {
							col = col.substring(1);
						}
						headerCol.add(col);
					}
				} else {
					KnownVariantEntry knownVarEntry = PipelineUtil.getKnownVariantEntry(headerCol, split, variantSiteID);
					// Each entry inherits the owner of the site it came from.
					knownVarEntry.setOwnerID(site.getOwnerID());
					knownVarList.add(knownVarEntry);
				}

				rowcnt++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return knownVarList;
	}
}
