package galmenia.avd.com.galmenia.utils;

import com.avd.galmenia.R;

/**
 * Klasse um alle von der App unterstützten Flaggen zu verwalten.
 */
public class AddressFormatter {
    private int[] flagResIds={R.drawable.zzz_flags_de, R.drawable.zzz_flags_at};
    private String[] countryCodes={"de","at"};
    private String[] countryNames={"Deutschland", "Österreich"};

    public AddressFormatter(){

    }

    public int getCount(){
        return countryCodes.length;
    }

    /**
     * Gibt den Index der Country Codes von dem Übergebenen Code
     */
    public int indexOfCode(String name){
        for(int i=0;i<countryCodes.length;i++){
            if(name.equalsIgnoreCase(countryCodes[i])){
                return i;
            }
        }
        return -1;
    }

    public String getCountryName(int pos){
        if(pos<countryNames.length&&pos>=0){
            return countryNames[pos];
        }else{
            return "Deutschland";
        }
    }

    /**
     * Gibt den Index des Landes von dem Übergebenen Namen (Deutschland,Österreich...)
     */
    public int indexOfCountryName(String name){
        for(int i=0;i<countryNames.length;i++){
            if(name.toLowerCase().equals(countryNames[i].toLowerCase())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Gibt den CountryCode des Landes (bspw. de oder at) der übergeben Index hat zurück.
     */
    public String getCountryCode(int i){
        if(i<countryCodes.length&&i>=0){
            return countryCodes[i];
        }else{
            return "DE";
        }
    }

    public int getFlagResId(int i){
        if(i<flagResIds.length&&i>=0){
            return flagResIds[i];
        }else{
            return R.drawable.zzz_flags_de;
        }
    }
}
