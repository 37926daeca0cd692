/*
 * Reads a tab-separated CNV segment file line by line and saves one CNVVariantEntity per data line
 * through the injected DAO, which must be set before conversion. Chromosome names get exactly one
 * chr prefix, and columns after the type become info values keyed by header name.
 */
package com.telvizo.utilities.converter.core;

import com.telvizo.entity.basic.CNVVariantEntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Saves each segment of a CNV results file as one CNVVariantEntity through the DAO.
 */
public class CNVResultsConvertor {

	private IGPREntityDao dao;

	public void setDao(IGPREntityDao dao) {
		this.dao = dao;
	}

	/**
	 * The file is tab-separated with a header row: chromosome, start, stop and type, then columns
	 * that go into info under their header names (numbers as Doubles). A file that cannot be read
	 * is reported and nothing more is saved.
	 */
	public void convertAndSaveCNVVariantEntries(String segmentPath, String sampleId) {
		try (BufferedReader reader = new BufferedReader(new FileReader(segmentPath))) {
			// The first line is the header, and its names label the info columns by position.
			String[] header = reader.readLine().split("\t");
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				String[] columns = line.split("\t");
				// Both "5" and "chr5" become "chr5". Start and stop must be integers, otherwise
				// NumberFormatException is thrown, and this method does not catch it.
				CNVVariantEntity entity = new CNVVariantEntity(sampleId, "chr" + columns[0].replaceFirst("^chr", ""),
						Integer.parseInt(columns[1]), Integer.parseInt(columns[2]), columns[3]);
				for (int i = 4; i < columns.length; i++) {
					try {
						// "0.45" is stored as the Double 0.45, while text such as "gain" fails
						// Double parsing and is stored as the string.
						entity.getInfo().put(header[i], Double.valueOf(columns[i]));
					} catch (NumberFormatException e) {
						entity.getInfo().put(header[i], columns[i]);
					}
				}
				// Each line is saved as soon as it is parsed, so lines before a failing one stay
				// saved.
				dao.saveEntity(entity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
