/*
 * Parses a VCF file and saves one CustomVcfEntry per record through the injected DAO. Meta lines
 * are skipped, and the #CHROM line becomes the header that names the sample columns. Every field
 * of a record goes into the entry's info map, with INFO split into keys. Read errors propagate to
 * the caller.
 */
package com.telvizo.utilities.converter.vcfconverter;

import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * Saves each record of a sample's VCF file as one CustomVcfEntry through the DAO.
 */
public class CustomVCFEntriesConverter {

	private IGPREntityDao dao;

	public void setDao(IGPREntityDao dao) {
		this.dao = dao;
	}

	/**
	 * info gets ID, REF, ALT, QUAL, FILTER, each INFO key (its value as the VCF's text, flags as true),
	 * FORMAT and each sample column under its sample name. The INDEL flag, or an ALT of another
	 * length than REF, marks the entry as an indel.
	 */
	public void convertAndSaveCustomVcfEntries(String sampleId, String vcfPath) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(vcfPath))) {
			// Stays empty until the #CHROM line is read.
			String[] header = new String[0];
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("##") || line.trim().isEmpty())
					continue;
				String[] columns = line.split("\t");
				if (line.startsWith("#")) {
					header = columns;
					continue;
				}
				// Wrapping in semicolons matches INDEL only as a whole item: "DP=5;INDEL" matches,
				// but "INDELX=1" does not.
				boolean isIndel = (";" + columns[7] + ";").contains(";INDEL;");
				for (String alt : columns[4].split(",")) {
					// Any ALT of another length sets the flag: REF "A" with ALT "G,AT" is an indel
					// because of "AT".
					isIndel |= alt.length() != columns[3].length();
				}
				CustomVcfEntry entry = new CustomVcfEntry(sampleId, "chr" + columns[0].replaceFirst("^chr", ""),
						Integer.parseInt(columns[1]), isIndel);
				Map<Object, Object> info = entry.getInfo();
				info.put("ID", columns[2]);
				info.put("REF", columns[3]);
				info.put("ALT", columns[4]);
				info.put("QUAL", columns[5]);
				info.put("FILTER", columns[6]);
				for (String item : columns[7].split(";")) {
					// The limit of 2 keeps later equals signs in the value: "X=a=b" gives key X
					// with value "a=b".
					String[] pair = item.split("=", 2);
					// "." means an empty INFO, and INDEL is already carried by the entry's flag,
					// so neither becomes a key.
					if (!item.isEmpty() && !item.equals(".") && !item.equals("INDEL"))
						info.put(pair[0], pair.length == 1 ? Boolean.TRUE : pair[1]);
				}
				for (int i = 8; i < columns.length; i++) {
					// Column 8 is FORMAT, and later columns go under their header names: a column
					// headed S1 is stored under S1.
					info.put(i == 8 ? "FORMAT" : header[i], columns[i]);
				}
				dao.saveEntity(entry);
			}
		}
	}
}
