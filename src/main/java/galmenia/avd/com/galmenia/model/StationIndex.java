package galmenia.avd.com.galmenia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StationIndex {
	/**
	 * Must be assigned before either method is called.
	 */
	public static Map<String, List<Station>> stationsByRegion;
	
	/**
	 * Regions with an empty key are skipped. With a null service every other region is listed.
	 * Otherwise a region needs at least one station whose extra contains service as a substring.
	 * Names are sorted case-sensitively.
	 */
	public static String[] getRegionNames(String service) {
		List<String> regionNames = new ArrayList<>();
		
		for (Map.Entry<String, List<Station>> entry : stationsByRegion.entrySet()) {
			if (!entry.getKey().isEmpty()) {
				for (Station station: entry.getValue()) {
					if (service == null || (station.getExtra() != null && station.getExtra().contains(service))) {
						regionNames.add(entry.getKey());
						break;
					}
				}
			}
		}
		
		Collections.sort(regionNames, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		
		return regionNames.toArray(new String[regionNames.size()]);
	}
	
	/**
	 * Returns null for an unknown region.
	 */
	public static List<Station> getStations(String region) {
		return stationsByRegion.get(region);
	}
}
