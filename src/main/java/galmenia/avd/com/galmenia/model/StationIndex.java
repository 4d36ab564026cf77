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
	public static Map<String, List<Station>> stationsByOffence;
	
	/**
	 * Offences with an empty key are skipped. With a null vehicleType every other offence is listed.
	 * Otherwise an offence needs at least one station whose extra contains vehicleType as a substring.
	 * Names are sorted case-sensitively.
	 */
	public static String[] getOffenceNames(String vehicleType) {
		List<String> offenceNames = new ArrayList<>();
		
		for (Map.Entry<String, List<Station>> entry : stationsByOffence.entrySet()) {
			if (!entry.getKey().isEmpty()) {
				for (Station station: entry.getValue()) {
					if (vehicleType == null || (station.getExtra() != null && station.getExtra().contains(vehicleType))) {
						offenceNames.add(entry.getKey());
						break;
					}
				}
			}
		}
		
		Collections.sort(offenceNames, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		
		return offenceNames.toArray(new String[offenceNames.size()]);
	}
	
	/**
	 * Returns null for an unknown offence.
	 */
	public static List<Station> getStations(String offence) {
		return stationsByOffence.get(offence);
	}
}
