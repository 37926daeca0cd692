/*
 * Annotates parsed VCF entries from Elasticsearch and from a tab-separated design file, writing
 * the results into each entry's ID and INFO fields. For every DAO held in the three maps, a bool
 * query is built from the DAO's query columns: a blank operator gives a term clause, and "lt" or
 * "gt" gives a range filter. The returned records are projected to the mapped columns, and their
 * values are merged per INFO key as comma-joined lists. startAnnotationProcess fixes the order:
 * ClinVar and design annotation when enabled, then the annotation version, then general and track
 * annotation, then writing. The design path needs readFile before build, since build reads the
 * marker list that readFile stores.
 */
package com.telvizo.variants.algorithm;

import ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator;
import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.util.GPRException;
import ca.mcgill.mcb.pcingola.util.Timer;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.elasticSearchdao.annotation.AnnotationDAO;
import com.telvizo.elasticSearchdao.annotation.ClinVarAnnotationDAO;
import com.telvizo.elasticSearchdao.annotation.TrackAnnotationDAO;
import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.Algorithms.AbstractAnnotator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.elasticsearch.action.count.CountRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class AnnotatorForElasticSearch extends AbstractAnnotator {

	private static Logger objLogger = Logger.getLogger(AnnotatorForElasticSearch.class.getName());
	/**
	 * Markers from the last design file read by readFile; build loads them into
	 * snpEffectPredictor.
	 */
	private ArrayList<GenericMarker> list;
	private Genome genome = new Genome("genome");
	/**
	 * Interval index over the design markers, used by annotateOverVariationReportOrDesign; build
	 * adds to this same instance, so markers from earlier calls stay in it.
	 */
	private SnpEffectPredictor snpEffectPredictor = new SnpEffectPredictor(genome);


	/**
	 * Only the values of the three DAO maps are used; each value is queried once per entry, in map
	 * iteration order.
	 */
	private Map<String, AnnotationDAO> annotationDaoMap;
	private Map<String, TrackAnnotationDAO> trackAnnotationDaoMap;
	private Map<String, ClinVarAnnotationDAO> clinVarAnnotationDaoMap;
	
	/**
	 * Pushed into every AnnotationDAO at the start of each pass of annotate(VcfEntry);
	 * startAnnotationProcess sets it from the annotation folder name.
	 */
	private String selectedAnnotationVersion;
	

	/**
	 * @return the selectedAnnotationVersion
	 */
	public String getSelectedAnnotationVersion() {
		return selectedAnnotationVersion;
	}

	/**
	 * @param selectedAnnotationVersion the selectedAnnotationVersion to set
	 */
	public void setSelectedAnnotationVersion(String selectedAnnotationVersion) {
		this.selectedAnnotationVersion = selectedAnnotationVersion;
	}

	
	/**
	 * @return the trackAnnotationDaoMap
	 */
	public Map<String, TrackAnnotationDAO> getTrackAnnotationDaoMap() {
		return trackAnnotationDaoMap;
	}

	/**
	 * @param trackAnnotationDaoMap the trackAnnotationDaoMap to set
	 */
	public void setTrackAnnotationDaoMap(Map<String, TrackAnnotationDAO> trackAnnotationDaoMap) {
		this.trackAnnotationDaoMap = trackAnnotationDaoMap;
	}

	/**
	 * @return the annotationDaoMap
	 */
	public Map<String, AnnotationDAO> getAnnotationDaoMap() {
		return annotationDaoMap;
	}

	/**
	 * @param annotationDaoMap
	 *            the annotationDaoMap to set
	 */
	public void setAnnotationDaoMap(Map<String, AnnotationDAO> annotationDaoMap) {
		this.annotationDaoMap = annotationDaoMap;
	}

	/**
	 * @return the clinVarAnnotationDaoMap
	 */
	public Map<String, ClinVarAnnotationDAO> getClinVarAnnotationDaoMap() {
		return clinVarAnnotationDaoMap;
	}

	/**
	 * @param clinVarAnnotationDaoMap the clinVarAnnotationDaoMap to set
	 */
	public void setClinVarAnnotationDaoMap(Map<String, ClinVarAnnotationDAO> clinVarAnnotationDaoMap) {
		this.clinVarAnnotationDaoMap = clinVarAnnotationDaoMap;
	}
	

	/*
	 * Returns the value of the VCF entry used to query the given column
	 */
	public Object get(String key, VcfEntry vcfEntry) {
		// Keys match ignoring case, and any other key yields null. chromStart takes the entry's
		// end and chromEnd its start. With an "lt" range on chromStart and a "gt" range on
		// chromEnd, an entry spanning 100 to 102 selects records with chromStart <= 102 and
		// chromEnd >= 100, that is, records overlapping the entry.
		Object value = null;
		if (key.equalsIgnoreCase("chrom")) {
			// The chromosome term is prefixed, so chromosome 7 is queried as "chr7".
			value = "chr" + vcfEntry.getChromosomeName();
		} else if (key.equalsIgnoreCase("chromStart")) {
			value = vcfEntry.getEnd();
		} else if (key.equalsIgnoreCase("chromEnd")) {
			value = vcfEntry.getStart();
		}

		return value;
	}

	/*
	 * Returns the value of the VCF entry used to query the given ClinVar column
	 */
	public Object getForClinVar(String key, VcfEntry vcfEntry) {
		// Keys match by suffix and ignoring case, so a nested key such as "x.start" also
		// qualifies. As in get, start takes the entry's end and stop its start, giving an overlap
		// test when paired with lt and gt ranges.
		Object value = null;
		if (key.toLowerCase().endsWith("chr")) {
			// ClinVar chromosome terms are matched as integers, X, Y and M(T) as 23, 24 and 25.
			// Keys are tested in the order chr, start, stop, and any other key yields null.
			value = CustomVcfEntry.chromosomeNumber(vcfEntry.getChromosomeName());
		} else if (key.toLowerCase().endsWith("start")) {
			value = vcfEntry.getEnd();
		} else if (key.toLowerCase().endsWith("stop")) {
			value = vcfEntry.getStart();
		}

		return value;
	}

	/**
	 * @param vcfEntry
	 * @throws NoNodeAvailableException 
	 */
	public void annotate(VcfEntry vcfEntry) throws NoNodeAvailableException {


		// Each DAO's results are gathered into a map of their own, so values merge only within one
		// DAO before being added as INFO.
		for (Entry<String, AnnotationDAO> annotationDaoEntry : getAnnotationDaoMap().entrySet()) {

			AnnotationDAO annotationDAO = annotationDaoEntry.getValue();
			annotationDAO.setAnnotationVersion(getSelectedAnnotationVersion());


			// Form the query
			BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
			BoolFilterBuilder boolFilter = null;

			// An operator containing "lt" is tested first, so "lt" wins when both "lt" and "gt"
			// appear. Any other non-blank operator creates the filter without adding a clause. If
			// no column carries an operator, boolFilter stays null and is passed as null to find.
			for (Entry<String, String> entry : annotationDAO.getColumnsToFormQuery().entrySet()) {

				if (entry.getValue().trim().isEmpty()) {
					boolQuery.must(new TermQueryBuilder(entry.getKey(), get(entry.getKey(), vcfEntry)));

				} else {

					if (boolFilter == null) {
						boolFilter = FilterBuilders.boolFilter();
					}
					
					if(entry.getValue().contains("lt")) {
						boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).lte(get(entry.getKey(), vcfEntry)));
					} else if(entry.getValue().contains("gt")) {
						boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).gte(get(entry.getKey(), vcfEntry)));
					}
					
					
				}
			}

			// The projection limits returned fields to the source columns named as keys in the
			// column mappings; the mapping values are the INFO keys.
			ArrayList<String> projection = new ArrayList<String>();
			for (Object columnName : annotationDAO.getColumnMappings().keySet()) {
				projection.add((String) columnName);
			}

			List<Map<String, Object>> annotationCursor = annotationDAO.find(boolQuery, boolFilter, projection);
			Map<String, String> annotationDataMap = new HashMap<String, String>();

			for (Iterator<Map<String, Object>> iterator = annotationCursor.iterator(); iterator.hasNext();) {

				Map<String, Object> nextAnnotation = iterator.next();

				// Example of the merge: records giving "A", then "a", then "B" for one INFO key
				// produce "A,B". Each new value is compared case-insensitively with every
				// comma-separated part already stored.
				for (Map.Entry<Object, Object> columnMappingEntry : annotationDAO.getColumnMappings().entrySet()) {

					Object annotationValue = nextAnnotation.get(columnMappingEntry.getKey());

					// TODO: Check this to be still required or not
					if (!columnMappingEntry.getValue().toString().equalsIgnoreCase("rsId")) {
						if (annotationValue != null && !String.valueOf(annotationValue).isEmpty()
								&& !String.valueOf(annotationValue).trim().isEmpty()) {
							// The first non-blank value for an INFO key is stored as is; later
							// ones go through the duplicate check below.
							if (annotationDataMap.get(columnMappingEntry.getValue()) == null) {
								annotationDataMap.put((String) columnMappingEntry.getValue(),
										String.valueOf(annotationValue));
							} else {
								String previousValue = annotationDataMap.get(columnMappingEntry.getValue());
								StringBuilder stringBuilder = new StringBuilder(previousValue);
								String[] split = stringBuilder.toString().split(",");

								boolean valueAlreadyExists = false;

								for (String s : split) {
									if (String.valueOf(annotationValue).equalsIgnoreCase(s)) {
										valueAlreadyExists = true;
									}
								}

								if (!valueAlreadyExists) {
									stringBuilder.append(",");
									stringBuilder.append(annotationValue);
								}

								String newValue = new String(stringBuilder);
								annotationDataMap.put((String) columnMappingEntry.getValue(), newValue);
							}
						}
					} else {
						// A record without the value leaves the ID as it is.
						if ((vcfEntry.getId() == null || vcfEntry.getId().trim().isEmpty()) && annotationValue != null) {
							// Once a non-blank value sets the ID, later records leave it.
							vcfEntry.setId(String.valueOf(annotationValue));
						}
					}
				}
			}

			for (Entry<String, String> annotationDataMapEntry : annotationDataMap.entrySet()) {
				if (annotationDataMapEntry.getValue() != null && !annotationDataMapEntry.getValue().trim().isEmpty()) {
					vcfEntry.addInfo(annotationDataMapEntry.getKey(), annotationDataMapEntry.getValue());
				}
			}
		}

		// Handle TrackAnnotation
		if(getSelectedTrackNameForAnnotation() != null) {
			
			// Runs only when a track is selected. Each track DAO is told the track name before its
			// query is built, and the query uses the same get mapping as the annotation DAOs.
			for (Entry<String, TrackAnnotationDAO> trackAnnotationDaoEntry : getTrackAnnotationDaoMap().entrySet()) {
	
				TrackAnnotationDAO trackAnnotationDAO = trackAnnotationDaoEntry.getValue();
				
				trackAnnotationDAO.setTrackName(getSelectedTrackNameForAnnotation());
				
				// Form the query for the selected track
				BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
				BoolFilterBuilder boolFilter = null;
	
				for (Entry<String, String> entry : trackAnnotationDAO.getColumnsToFormQuery().entrySet()) {
	
					if (entry.getValue().trim().isEmpty()) {
						boolQuery.must(new TermQueryBuilder(entry.getKey(), get(entry.getKey(), vcfEntry)));
	
					} else {
	
						if (boolFilter == null) {
							boolFilter = FilterBuilders.boolFilter();
						}
						
						if(entry.getValue().contains("lt")) {
							boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).lte(get(entry.getKey(), vcfEntry)));
						} else if(entry.getValue().contains("gt")) {
							boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).gte(get(entry.getKey(), vcfEntry)));
						}
						
						
					}
				}
	
				ArrayList<String> projection = new ArrayList<String>();
				// The projection comes from the keys of the DAO's projection map rather than from
				// column mappings. Every field of a returned record is then used under its own
				// name as the INFO key.
				for (Entry<String, Integer> entry : trackAnnotationDAO.getProjection().entrySet()) {
					projection.add(entry.getKey().toString());
				}
				
				
				List<Map<String, Object>> annotationCursor = trackAnnotationDAO.find(boolQuery, boolFilter, projection);
				Map<String, String> trackAnnotationDataMap = new HashMap<String, String>();
	
				for (Iterator<Map<String, Object>> iterator = annotationCursor.iterator(); iterator.hasNext();) {
	
					Map<String, Object> nextAnnotation = iterator.next();
					
					for (String key : nextAnnotation.keySet()) {
	
						// Fields named rsId or name feed the entry ID instead of INFO; all other
						// fields merge as comma-joined, case-insensitively deduplicated lists.
						String annotationValue = String.valueOf(nextAnnotation.get(key));
	
						// TODO: Check this to be still required or not
						if (!key.equalsIgnoreCase("rsId") && !key.equalsIgnoreCase("name")) {
							if (annotationValue != null && !annotationValue.isEmpty()
									&& !annotationValue.trim().isEmpty()) {
								if (trackAnnotationDataMap.get(key) == null) {
									trackAnnotationDataMap.put(key, annotationValue);
								} else {
									String previousValue = trackAnnotationDataMap.get(key);
									StringBuilder stringBuilder = new StringBuilder(previousValue);
									String[] split = stringBuilder.toString().split(",");
	
									boolean valueAlreadyExists = false;
	
									for (String s : split) {
										if (annotationValue.equalsIgnoreCase(s)) {
											valueAlreadyExists = true;
										}
									}
	
									if (!valueAlreadyExists) {
										stringBuilder.append(",");
										stringBuilder.append(annotationValue);
									}
	
									String newValue = new String(stringBuilder);
									trackAnnotationDataMap.put(key, newValue);
								}
							}
						} else {
							// In overwrite mode every matching record replaces the ID, so the last
							// record wins; otherwise the ID is set only while it is blank.
							if(isOverwriteAnnotatedValuesFromTracks()) {
								vcfEntry.setId(annotationValue);
							} else if (vcfEntry.getId() == null || vcfEntry.getId().trim().isEmpty()) {
								vcfEntry.setId(annotationValue);
							}
						}
					}
				}
	
				// With overwrite on, updateInfo replaces each key, and a GPRException is printed
				// before the loop goes on with the next key. Otherwise, keys for which getInfoFlag
				// reports true are left as they are.
				for (String key : trackAnnotationDataMap.keySet()) {
					if(isOverwriteAnnotatedValuesFromTracks()) {
						try {
							vcfEntry.updateInfo(key, trackAnnotationDataMap.get(key));
						} catch (GPRException e) {
							e.printStackTrace();
						}
					} else {
						boolean infoAlreadyExists = vcfEntry.getInfoFlag(key);
						if (!infoAlreadyExists) {
							vcfEntry.addInfo(key, trackAnnotationDataMap.get(key));
						} 
					}
				}
				
			}
		}
	}

	/**
	 * @param vcfEntries
	 * @throws NoNodeAvailableException 
	 */
	public void annotate(List<VcfEntry> vcfEntries) throws NoNodeAvailableException {

		// Entries are annotated one at a time in list order; a NoNodeAvailableException from any
		// entry stops the loop and leaves later entries unannotated.
		objLogger.debug(
				"Started annotation over vcfEntry from Elastic Search over collections(Gwas, Clinical, Cosmic & Gene)");

		for (VcfEntry vcfEntry : vcfEntries) {

			this.annotate(vcfEntry);
		}

		objLogger.debug("End of annotation over vcfEntry from Elastic Search over collections(Gwas, Clinical, Cosmic & Gene)");

	}

	/**
	 * @param vcfEntry
	 * @throws NoNodeAvailableException 
	 */
	public void annotateOverClinVarDatabase(VcfEntry vcfEntry) throws NoNodeAvailableException {

		// Follows annotate(VcfEntry), but reads coordinates through getForClinVar and skips
		// mappings whose value is IGNORE. It also reads dotted source keys from nested
		// sub-documents and prefixes the rsId value with "rs".
		for (Entry<String, ClinVarAnnotationDAO> clinVarAnnotationDaoEntry : getClinVarAnnotationDaoMap().entrySet()) {

			ClinVarAnnotationDAO clinVarAnnotationDAO = clinVarAnnotationDaoEntry.getValue();

			BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
			BoolFilterBuilder boolFilter = null;

			for (Entry<String, String> entry : clinVarAnnotationDAO.getColumnsToFormQuery().entrySet()) {
				
				// A column whose operator is GlobalMinorAlleleFrequency is matched against that
				// literal text rather than an entry value; this is tested before the blank check.
				if(entry.getValue().equalsIgnoreCase("GlobalMinorAlleleFrequency")) {	
					boolQuery.must(new TermQueryBuilder(entry.getKey(),entry.getValue()));	
				}
				else if(entry.getValue().trim().isEmpty()) {	

					boolQuery.must(new TermQueryBuilder(entry.getKey(), getForClinVar(entry.getKey(), vcfEntry)));
	
				} else {
					if (boolFilter == null) {
						boolFilter = FilterBuilders.boolFilter();
					}
					
					if(entry.getValue().contains("lt")) {
						boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).lte(getForClinVar(entry.getKey(), vcfEntry)));
					} else if(entry.getValue().contains("gt")) {
						boolFilter.must(FilterBuilders.rangeFilter(entry.getKey()).gte(getForClinVar(entry.getKey(), vcfEntry)));
					}
				}	
			}

			// toString is used here, so mapping keys that are not Strings still enter the
			// projection.
			ArrayList<String> projection = new ArrayList<String>();
			for (Object columnName : clinVarAnnotationDAO.getColumnMappings().keySet()) {
				projection.add(columnName.toString());
			}

			List<Map<String, Object>> clinVarAnnotationCursor = clinVarAnnotationDAO.find(boolQuery, boolFilter,
					projection);
			Map<String, String> clinVarAnnotationDataMap = new HashMap<String, String>();
			// HGVS values from the columns of every record are joined with commas without
			// removing duplicates.
			String hgvsString = null;
			
			// hgvsString lives for the whole pass over one DAO, so HGVS values accumulate across
			// all records that DAO returns.
			for (Map<String, Object> map : clinVarAnnotationCursor) {
				
				Map<String, Object> nextClinVarAnnotation = map;

				for (Map.Entry<Object, Object> columnMappingEntry : clinVarAnnotationDAO.getColumnMappings()
						.entrySet()) {
					if(!columnMappingEntry.getValue().toString().equalsIgnoreCase("IGNORE")) {
						Object clinVarAnnotationValue = null;
						
						// Dotted keys address values in nested sub-documents
						if(((String)columnMappingEntry.getKey()).contains(".")) {
							
							// Example: key "a.b.c" splits into a, b and c; levels a and b are
							// descended as maps and c gives the value, so intermediate levels are
							// cast to Map.
							String[] split2 = ((String)columnMappingEntry.getKey()).split("\\.");
								
							if(split2 != null) {
								Map<String, Object> temp = nextClinVarAnnotation;
								for(int i = 0; i < split2.length; i++) {
									
									Object subDocument = temp.get(split2[i]);
									
									if(subDocument != null) {
										if(i != split2.length - 1) {
											temp = (Map<String, Object>)temp.get(split2[i]); 
										} else {
											clinVarAnnotationValue = temp.get(split2[i]);
										}
									}
								}
							}
						} else {
							clinVarAnnotationValue = nextClinVarAnnotation.get(columnMappingEntry.getKey());
						}

						// The first HGVS value is taken as is, even when null, and is cast to
						// String. Later null or empty values skip to the next mapping through
						// continue, so the map keeps the string built so far.
						if (columnMappingEntry.getValue().toString().equalsIgnoreCase("HGVS")) {
							if (hgvsString == null || hgvsString.isEmpty() || hgvsString.length() == 0) {
								hgvsString = (String) clinVarAnnotationValue;
							} else {
								if(clinVarAnnotationValue == null || clinVarAnnotationValue.toString().isEmpty() || clinVarAnnotationValue.toString().length() == 0) {
									continue;
								} else {
									StringBuilder hgvsStringBuilder = new StringBuilder(hgvsString);
									hgvsStringBuilder.append(",");
									hgvsStringBuilder.append(clinVarAnnotationValue);
									hgvsString = hgvsStringBuilder.toString();
								}
							}
							clinVarAnnotationDataMap.put((String) columnMappingEntry.getValue(), hgvsString);
						} else if (!columnMappingEntry.getValue().toString().equalsIgnoreCase("rsId")) {

							if (clinVarAnnotationValue != null && !String.valueOf(clinVarAnnotationValue).isEmpty()
									&& !String.valueOf(clinVarAnnotationValue).trim().isEmpty()) {
								if (clinVarAnnotationDataMap.get(columnMappingEntry.getValue()) == null) {
									clinVarAnnotationDataMap.put((String) columnMappingEntry.getValue(),
											String.valueOf(clinVarAnnotationValue));
								} 
								else {
									String previousValue = clinVarAnnotationDataMap.get(columnMappingEntry.getValue());
									StringBuilder stringBuilder = new StringBuilder(previousValue);
									String[] split = stringBuilder.toString().split(",");

									boolean valueAlreadyExists = false;

									for (String s : split) {
										if (String.valueOf(clinVarAnnotationValue).equalsIgnoreCase(s)) {
											valueAlreadyExists = true;
										}
									}

									if (!valueAlreadyExists) {
										stringBuilder.append(",");
										stringBuilder.append(clinVarAnnotationValue);
									}

									String newValue = new String(stringBuilder);
									clinVarAnnotationDataMap.put((String) columnMappingEntry.getValue(), newValue);
								}
							}
						} else {

							if ((vcfEntry.getId() == null || vcfEntry.getId().trim().isEmpty()) && clinVarAnnotationValue != null) {
								// An rsId value of 12345 becomes the ID "rs12345"; this happens
								// only while the entry ID is blank.
								StringBuilder rsIdBuilder = new StringBuilder("rs");
								rsIdBuilder.append(clinVarAnnotationValue);
								vcfEntry.setId(rsIdBuilder.toString());
							}
						}
					}	
				}

			}

			for (Entry<String, String> clinVarAnnotationDataMapEntry : clinVarAnnotationDataMap.entrySet()) {
				
				if (clinVarAnnotationDataMapEntry.getValue() != null
						&& !clinVarAnnotationDataMapEntry.getValue().trim().isEmpty()) {
					
					// HGVS strings pass through parseHGVS before being added; other keys are added
					// as merged.
					if(clinVarAnnotationDataMapEntry.getKey().equalsIgnoreCase("HGVS")) {
						
						String parsedHGVS = parseHGVS(clinVarAnnotationDataMapEntry.getValue());
						vcfEntry.addInfo(clinVarAnnotationDataMapEntry.getKey(), parsedHGVS);
						
					} else {
					
						vcfEntry.addInfo(clinVarAnnotationDataMapEntry.getKey(), clinVarAnnotationDataMapEntry.getValue());
					}
				}
			}
			
			// The query, filter and projection are logged for each DAO after its results have been
			// added to the entry.
			objLogger.debug("ClinVar query: " + boolQuery);
			objLogger.debug("ClinVar filter: " + boolFilter);
			objLogger.debug("ClinVar projection: " + projection);
		}

	}

	/**
	 * @param vcfEntries
	 * @throws NoNodeAvailableException 
	 */
	public void annotateOverClinVarDatabase(List<VcfEntry> vcfEntries) throws NoNodeAvailableException {
		// A NoNodeAvailableException from one entry stops the rest.
		for (VcfEntry vcfEntry : vcfEntries) {
			annotateOverClinVarDatabase(vcfEntry);
		}
	}
	
	/*
	 * Runs the ClinVar and design annotation if requested, then the normal
	 * annotation, and writes the VCF file if an output file is set.
	 */
	public void startAnnotationProcess() throws Exception {
		
		// ClinVar and design annotation run before the version is set, and the version is only
		// ever given to the AnnotationDAOs. Design annotation replaces the entry list, and the
		// later annotate call reads the replaced list.
		if (isClinVarDatabaseToBeUsed()) {
			annotateOverClinVarDatabase(getVcfEntries());
			annotateOverVariationReportOrDesign();
		}
		
		// The version must be set before annotate, which pushes it into each AnnotationDAO.
		String selectedAnnotationVersionSuffix = getSelectedAnnotationVersionSuffix();
		setSelectedAnnotationVersion(selectedAnnotationVersionSuffix);
		
		annotate(getVcfEntries());
		

		if (getOutputFile() != null) 
			writeToVCFFile(getOutputFile());		
	}

	/**
	 * @return the last path element of the annotation folder
	 */
	public String getSelectedAnnotationVersionSuffix() {
		
		// The folder path must be non-null for lastIndexOf.
		String selectedAnnotationVersionFolderPath = getAnnotationFolder();
		
		// Only a backslash counts as separator, so "C:\data\v2" yields "v2". A path without a
		// backslash gives lastIndexOf -1 and so returns the whole path.
		int lastIndexOf = selectedAnnotationVersionFolderPath.lastIndexOf("\\");
		
		return selectedAnnotationVersionFolderPath.substring(lastIndexOf + 1);
	}
	
	public void annotateOverVariationReportOrDesign() throws Exception {

		// Nothing happens when no design file is set.
		String design = getDesign();

		if (design != null) {
			/* read design file */
			readFile(design, IAnnotator.AnnotationFileType.DESIGN);
			/* build interval tree */
			build(list);
			// Every entry is copied into the new list whether or not a marker matched, so list
			// order and size are kept.
			List<VcfEntry> newentries = new ArrayList<VcfEntry>();

			for (VcfEntry vcfEntry : getVcfEntries()) {
				// The ID is read once before the marker loop. If several markers match an entry
				// that started without an ID, each match sets it and the last one wins.
				String id = vcfEntry.getId();

				Markers annotationEntries = snpEffectPredictor.intersects(vcfEntry);
				if (annotationEntries.size() > 0) {
					for (Marker annotationEntry : annotationEntries) {

						// Only markers ending at the entry's end position are used; readMarkers
						// makes each design marker cover a single position.
						if (annotationEntry.getEnd() == vcfEntry.getEnd()) {

							if (id == null || id.isEmpty()) {
								// use the id of the design marker
								vcfEntry.setId(annotationEntry.getId());
							}
							GenericMarker gmMin = (GenericMarker) annotationEntry;
							// designVCFFields maps a 1-based column number of the tab-split design
							// line to an array whose first element is the INFO key.
							String[] splt = gmMin.getLine().split("\t");
							Iterator<Integer> it = designVCFFields.keySet().iterator();
							while (it.hasNext()) {
								Integer i = it.next();
								// Field numbers are 1-based, so field 8 reads splt[7]. "@" marks
								// an empty field, as does a line without that column.
								if (i == 8) {
									// A line with fewer than 8 columns gives an empty value and
									// adds nothing. The value goes through parseHGVS and is added
									// only when the entry lacks the key.
									String fullId = splt.length >= i ? splt[i - 1] : "";
									if (!fullId.isEmpty() && !fullId.equalsIgnoreCase("@")) {
										// add the info field
										if (vcfEntry.getInfoFlag(designVCFFields.get(i)[0])) {
											String oldInfoValue = vcfEntry.getInfo(designVCFFields.get(i)[0]);
											String[] splitOverComma = oldInfoValue.split(",");

											boolean valueAlreadyExists = false;

											for (String s : splitOverComma) {
												if (s.equalsIgnoreCase(splt[i - 1])) {
													valueAlreadyExists = true;
												}
											}
										} else {
											vcfEntry.addInfo(designVCFFields.get(i)[0], parseHGVS(fullId));
										}
									}
								} else if(i == 9) {
									
									// Column 9 is not read from the line; the P value comes from
									// AddPValue and is always added after escaping.
									String pval= AddPValue(vcfEntry);
									pval = handleSpecialCharsInString(pval);
									vcfEntry.addInfo(designVCFFields.get(i)[0], pval);
									
								}else {
									// The length check guards the array index. Column values are
									// escaped and added only when the entry lacks the key.
									if (splt.length >= i && !splt[i - 1].equalsIgnoreCase("@")) {
										// add the info field
										if (vcfEntry.getInfoFlag(designVCFFields.get(i)[0])) {
											String oldInfoValue = vcfEntry.getInfo(designVCFFields.get(i)[0]);
											String[] splitOverComma = oldInfoValue.split(",");

											boolean valueAlreadyExists = false;

											for (String s : splitOverComma) {
												if (s.equalsIgnoreCase(splt[i - 1])) {
													valueAlreadyExists = true;
												}
											}
										} else {
											String val = splt[i - 1];
											val = handleSpecialCharsInString(val);
											vcfEntry.addInfo(designVCFFields.get(i)[0], val);
										}
									}
								}
							}
						}
					}
				}
				newentries.add(vcfEntry);
			}
			setVcfEntries(newentries);
		}
	}

	

	/**
	 * @param list
	 */
	void build(ArrayList<GenericMarker> list) {

		// All markers must be added before buildForest builds the forest that intersects searches.
		Timer.showStdErr("Creating interval forest");
		for (Marker m : list) {
			snpEffectPredictor.add(m);
		}
		Timer.showStdErr("Building interval forest");
		snpEffectPredictor.setUseChromosomes(false);
		snpEffectPredictor.buildForest();
	}

	/**
	 * @param filename
	 */
	void readFile(String filename, IAnnotator.AnnotationFileType type) {

		// Only DESIGN files are handled; any other type leaves list unchanged.
		switch (type) {
		case DESIGN:
			list = readMarkers(filename, type);
			break;
		}

	}

	/**
	 * @param file
	 * @return the markers read from the file
	 */
	ArrayList<GenericMarker> readMarkers(String file, IAnnotator.AnnotationFileType type) {
		ArrayList<GenericMarker> list = new ArrayList<GenericMarker>();

		switch (type) {
		case DESIGN:
			// Column indices are zero-based. Passing column 1 as both start and stop makes every
			// design marker cover one position, which is why the design annotation compares end
			// positions.
			int chromColIndex = 0, startColIndex = 1, stopColIndex = 1, idColIndex = 0;
			GenericMarkerFileIterator gmfi = new GenericMarkerFileIterator(file, chromColIndex, startColIndex,
					stopColIndex, idColIndex);
			// The first line the iterator yields is treated as a header and dropped.
			boolean header = true;
			for (GenericMarker gm : gmfi) {
				if (!header)
					list.add(gm);
				else
					header = false;
			}
			break;

		default:
			// Other types read columns 0, 1 and 2 as chromosome, start and end, with column 0 also
			// as ID, and keep every line.
			GenericMarkerFileIterator markerIterator = new GenericMarkerFileIterator(file, 0, 1, 2, 0);
			for (GenericMarker gm : markerIterator) {
				list.add(gm);
			}
			break;
		}

		return list;
	}
	
	
	/**
	 * Only the first DAO's client is probed, since every branch inside the loop returns; an empty
	 * map gives false.
	 */
	public boolean isConnectedToDatabase() {
	
		/* 
		 * Check the database connection using the client of the first DAO
		 */
		for (Entry<String, AnnotationDAO> annotationDaoEntry : getAnnotationDaoMap().entrySet()) {
			AnnotationDAO annotationDAO = annotationDaoEntry.getValue();
			Client client = annotationDAO.getClient();
			
			try {
				if(client!=null ){
					// A count on the "surecall" index serves as the probe. Any exception, or a
					// null client, is logged and reported as false.
					CountRequest ctReq = new CountRequest("surecall");
					client.count(ctReq);
					return true;
			   }
				else{
					    objLogger.error("Connection to ElasticSearch failed");
					    return false;
				}
			} catch (Exception e) {
				objLogger.error("Connection to ElasticSearch failed");
				return false;
			}
			
			
		}
		return false;
		
	}

		private static String handleSpecialCharsInString (String str)
		{
		if(str.contains(" ")) {
			str = str.replace(" ", "//\\@"); 
		}
		if(str.contains(";")) {
			str = str.replace(";", "//\\%"); 
		}
		if(str.contains("=")) {
			str = str.replace("=", "//\\&"); 
		}
		return str;

		}

	
	
}
