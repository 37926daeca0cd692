/*
 * Annotates a VCF variant with values from an Elasticsearch track. The variant's coordinates
 * become a term query and range filters. A scan-and-scroll search of the type named collection
 * name plus "_" plus track name gathers the matching hits, and an overlap pass then drops tracks
 * that only touch the variant. The remaining hits are merged field by field into comma-joined
 * strings with case-insensitive de-duplication, in the order of the column list each call records.
 * Track name, projection and query columns must be set before getAnnotations.
 */
package com.telvizo.variants.annotators;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.steps.annotations.ITrackAnnotator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;

public class ElasticSearchTrackAnnotator extends AbstractElasticSearchAnnotator implements ITrackAnnotator
{
	private static final Logger logger = Logger.getLogger(ElasticSearchTrackAnnotator.class.getName());
	private boolean useIntersect;
	private boolean isFiltering;
	/**
	 * Only the keys are read, as source field names to strip from each hit when filtering is off;
	 * the integer values play no part.
	 */
	private Map<String, Integer> projection;
	private String trackName;

	/**
	 * Connects to host args[0] on port args[1] and annotates each entry of the VCF file args[2],
	 * printing the start plus one with its values. The query map pairs chrom with an exact match
	 * and the two coordinates with the range operators that getBoolFilterBuilder expects.
	 */
	public static void main(String[] args)
	{
		ElasticSearchTrackAnnotator annotator = new ElasticSearchTrackAnnotator();
		Client client = new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));
		annotator.setClient(client);
		annotator.setIndex("surecall");
		annotator.setIsIntersect(true);
		annotator.setIsFiltering(false);
		annotator.setCollectionName("TrackAnnotations");
		annotator.setTrackName("updated_trackIssue_new");
		Map<String, Integer> projection = new HashMap<String, Integer>();
		projection.put("_id", 0);
		projection.put("chrom", 0);
		projection.put("chromStart", 0);
		projection.put("chromEnd", 0);
		annotator.setProjection(projection);

		Map<String, String> map = new HashMap<String, String>();
		map.put("chrom", "");
		map.put("chromStart", "$lte");
		map.put("chromEnd", "$gte");
		annotator.setColumnsToFormQuery(map);

		List<VcfEntry> vcfEntryList = readVCFFile(args[2]);
		for (VcfEntry entry : vcfEntryList)
		{
			String[] annotations = annotator.getAnnotations(entry);
			if (annotations != null)
			{
				List<String> asList = Arrays.asList(annotations);
				System.out.println(entry.getStart() + 1 + ":" + asList);
			}

		}

	}

	public String getTrackName()
	{
		return trackName;
	}

	public void setTrackName(String trackName)
	{
		this.trackName = trackName;
	}

	public Map<String, Integer> getProjection()
	{
		return projection;
	}

	public void setProjection(Map<String, Integer> projection)
	{
		this.projection = projection;
	}

	/**
	 * Keeps a track only if it overlaps the variant as a half-open span: for a track from 100 to
	 * 200, a variant starting at 200 or ending at 100 is dropped, while one from 150 to 150 is
	 * kept. The search filter is inclusive, so this pass removes the boundary hits it lets
	 * through. chromStart and chromEnd must be strings holding integers, since they are cast and
	 * parsed.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> stopExclusionTrackFilterig(VcfEntry vcfEntry, List<Map<String, Object>> tracks,
			ArrayList<String> projectionQuery)
	{
		List<Map<String, Object>> newTracks = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : tracks)
		{
			int trackStart = Integer.parseInt((String) map.get("chromStart"));
			int trackStop = Integer.parseInt((String) map.get("chromEnd"));

			if ((trackStart == trackStop))
			{
				// single-position tracks are never excluded
			}
			else
			{
				if (vcfEntry.getStart() >= trackStop)
					continue;
				if (vcfEntry.getEnd() <= trackStart)
					continue;
			}
			// Keys are removed from the maps in place; find builds them as copies, so no search
			// hit is altered.
			if (!isFiltering)
			{
				for (String projectionKey : projectionQuery)
				{
					map.remove(projectionKey);
				}
			}
			newTracks.add(map);
		}
		return newTracks;
	}

	/**
	 * Returns null when no hit has a non-blank value. Otherwise it returns an array as long as the
	 * recorded columns, with null where a column got no value. A key whose values are all blank
	 * still gets a column, so null entries are normal.
	 */
	@SuppressWarnings("unchecked")
	public String[] getAnnotations(VcfEntry vcfEntry)
	{
		String[] values = null;
		try
		{
			BoolQueryBuilder booleanQueryBuilderAND = QueryBuilders.boolQuery();
			BoolFilterBuilder boolFilterBuilder = getBoolFilterBuilder(vcfEntry, booleanQueryBuilderAND);
			ArrayList<String> projectionQuery = new ArrayList<String>();
			for (Map.Entry<String, Integer> entry : getProjection().entrySet())
			{
				projectionQuery.add(entry.getKey().toString());
			}
			List<Map<String, Object>> annotationCursor = new ArrayList<>();
			try
			{
				// A failed search is only printed; the list stays empty, so the call records no
				// columns and returns null.
				annotationCursor = find(booleanQueryBuilderAND, boolFilterBuilder, projectionQuery, vcfEntry);
			}
			catch (Exception exeption)
			{
				System.out.println("Error for" + (vcfEntry.getStart() + 1));
			}
			Map<String, String> trackAnnotationDataMap = new HashMap<String, String>();
			Iterator<Map<String, Object>> iterator = annotationCursor.iterator();
			Map<String, Object> nextAnnotation = null;
			ArrayList<String> columnNames = new ArrayList<String>();
			while (iterator.hasNext())
			{
				nextAnnotation = iterator.next();

				for (String key : nextAnnotation.keySet())
				{
					// A null field counts as blank.
					String annotationValue = Objects.toString(nextAnnotation.get(key), "");
					// Columns follow first-seen key order across hits, which fixes each value's
					// position in the returned array.
					if (columnNames.indexOf(key) < 0)
					{
						columnNames.add(key);
					}
					if (annotationValue != null && !annotationValue.trim().isEmpty())
					{
						String[] splitNewTokens = String.valueOf(annotationValue).split(",");

						for (String newValue : splitNewTokens)
						{
							// Each token is compared, ignoring case, with the tokens already
							// stored for the key and is appended only if new. With gene "A,B" in
							// one hit and "b,C" in the next, the stored value goes A, then A,B,
							// stays A,B for b, and ends as A,B,C.
							if (trackAnnotationDataMap.get(key) != null)
							{
								

									String previousValue = trackAnnotationDataMap.get(key);
									StringBuilder stringBuilder = new StringBuilder(previousValue);
									String[] split = stringBuilder.toString().split(",");
									boolean valueAlreadyExists = false;
									for (String s : split)
									{
										if (newValue.equalsIgnoreCase(s))
										{
											valueAlreadyExists = true;
										}
									}
									if (!valueAlreadyExists)
									{
										stringBuilder.append(",");
										stringBuilder.append(newValue);
									}
									newValue = new String(stringBuilder);
								
							}
							if (newValue != null && !newValue.trim().isEmpty())
							{
								trackAnnotationDataMap.put(key, newValue);
							}
						}
					}
				}
			}

			// Set before the empty check, so a call that returns null still replaces the columns
			// left by the previous variant.
			setAnnotatedColumns(columnNames.toArray(new String[columnNames.size()]));

			if (trackAnnotationDataMap == null || trackAnnotationDataMap.isEmpty())
				return null;

			values = new String[getAnnotatedColumns().length];

			int count = 0;
			for (String column : annotatedColumns)
			{
				String value = trackAnnotationDataMap.get(column);
				if (value != null && !value.trim().isEmpty())
				{
					values[count] = value;
				}

				count++;
			}
		}
		catch (ElasticsearchException ep)
		{
			ep.printStackTrace();
		}

		return values;
	}

	/**
	 * Pairs chromStart with the variant's end and chromEnd with its start. With the $lte and $gte
	 * operators, the filter therefore keeps tracks whose start is at most the variant end and
	 * whose end is at least the variant start. chrom becomes "chr" plus the lowercased name, so X
	 * gives chrx; any other key gives null.
	 */
	@Override
	public Object get(String key, VcfEntry vcfEntry)
	{
		Object value = null;
		if (key.equalsIgnoreCase("chrom"))
		{
			value = "chr" + vcfEntry.getChromosomeName().toLowerCase();
		}
		else if (key.equalsIgnoreCase("chromStart"))
		{
			value = vcfEntry.getEnd();
		}
		else if (key.equalsIgnoreCase("chromEnd"))
		{
			value = vcfEntry.getStart();
		}

		return value;
	}

	/**
	 * An empty operator adds a term query on the value from get. An operator containing lt adds an
	 * inclusive upper bound and one containing gt an inclusive lower bound, with lt tested first.
	 * Any other operator text is itself matched as a term. Returns null when every column is an
	 * exact match, as the filter is created only at the first range operator.
	 */
	@Override
	public BoolFilterBuilder getBoolFilterBuilder(VcfEntry vcfEntry, BoolQueryBuilder booleanQueryBuilderAND)
	{
		BoolFilterBuilder boolFilterBuilder = null;
		for (Map.Entry<String, String> entry : getColumnsToFormQuery().entrySet())
		{
			Object object = get(entry.getKey(), vcfEntry);
			if (entry.getValue().trim().isEmpty())
			{
				booleanQueryBuilderAND.must(new TermQueryBuilder(entry.getKey(), object));
			}
			else
			{
				if (boolFilterBuilder == null)
					boolFilterBuilder = FilterBuilders.boolFilter();
				if (entry.getValue().contains("lt"))
				{
					boolFilterBuilder.must(FilterBuilders.rangeFilter(entry.getKey()).lte(object));
				}
				else if (entry.getValue().contains("gt"))
				{
					boolFilterBuilder.must(FilterBuilders.rangeFilter(entry.getKey()).gte(object));
				}
				else
				{
					booleanQueryBuilderAND.must(new TermQueryBuilder(entry.getKey(), entry.getValue()));
				}
			}
		}
		return boolFilterBuilder;
	}

	/**
	 * With SCAN the first response carries only a scroll id, so hits are read from the scroll
	 * calls that follow, each kept open for 600000 ms. Shard failures are printed and the loop
	 * goes on. Hits without a source are skipped, and each source is copied into a new map before
	 * the overlap pass.
	 */
	public List<Map<String, Object>> find(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery,
			VcfEntry vcfEntry)
	{

		SearchRequestBuilder setQuery = getClient()
				.prepareSearch(new String[] { getIndex() })
				.setTypes(new String[] { getCollectionName() + "_" + getTrackName() }).setSize(100)

				.setSearchType(SearchType.SCAN).setScroll(new TimeValue(600000)).setQuery(query)
				.setPostFilter(filter);
		SearchResponse scrollResp = setQuery.execute().actionGet();
		if (scrollResp.getShardFailures().length >= 1)
		{
			for (ShardSearchFailure sf : scrollResp.getShardFailures())
			{
				System.out.println("Failure Reason1 :" + sf.reason());
			}
		}

		// You keep pulling scroll until you get no hits
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		do
		{
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000))
					.execute().actionGet();
			if (scrollResp.getShardFailures().length >= 1)
			{
				for (ShardSearchFailure sf : scrollResp.getShardFailures())
				{
					System.out.println("Failure Reason2 :" + sf.reason());
				}

			}

			for (SearchHit hit : scrollResp.getHits())
			{
				if (hit != null && hit.getSource() != null)
				{
					Map<String, Object> basicObjects = new HashMap<String, Object>();
					for (Map.Entry<String, Object> searchHitField : hit.getSource().entrySet())
					{
						basicObjects.put(searchHitField.getKey(), searchHitField.getValue());
					}
					list.add(basicObjects);
				}
			}

		}
		while (scrollResp.getHits().hits().length != 0); // Zero hits mark the end of the scroll and the while loop.

		return stopExclusionTrackFilterig(vcfEntry, list, projectionQuery);
	}

	public void setIsIntersect(boolean useIntersect)
	{
		this.useIntersect = useIntersect;
	}

	public void setIsFiltering(boolean isFiltering)
	{
		this.isFiltering = isFiltering;
	}

	public String[] getAnnotations(Marker vcfEntry, String chr)
	{
		return null;
	}

}
