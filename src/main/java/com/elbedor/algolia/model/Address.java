package com.elbedor.algolia.model;

import com.elbedor.algolia.util.NumberToStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collects house-number addresses per map object id so each object's list can be turned into a
 * JSON array of [houseNumber, lat, lon] triples.
 */
public class Address {

    //AdressEntry for all addresses of for one POI
    public class AddressEntry{
        String houseNumber;
        double lat;
        double lon;
    }

    //HashMap that maps MapObjectID to a list of AdressesEntries
    private static HashMap<Long,List<AddressEntry>> addresses=new HashMap<Long, List<AddressEntry>>();

    /**
     * Add an address for an MapObjectID
     * @param mapObjectID the MapObjectID for which we wan't to add an address
     * @param houseNumber the housenumber of the address
     * @param lat the latitude position of the address
     * @param lon the lonitude position of the address
     */
    public void addAdress(long mapObjectID, String houseNumber, double lat,double lon){

        AddressEntry entry=new AddressEntry();
        entry.lat=lat;
        entry.lon=lon;
        entry.houseNumber=houseNumber;

        //check if MapbjectID exists in HasMap
        List<AddressEntry> entryList=addresses.get(mapObjectID);

        if(entryList==null)
            entryList=new ArrayList<AddressEntry>();

        // Entries are appended in call order and duplicates are kept; the same list is put back,
        // so the map always holds every address ever added for that id.
        entryList.add(entry);

        //add AdressEntry to list for current POI
        addresses.put(mapObjectID,entryList);
    }

    /**
     * Get all adresses for a mapObjectID and store into JSON format
     * @param mapObjectID the MapObjectID for which we want to get all the addresses
     * @return the JSON object as a string that represents all the addresses
     * @throws JSONException
     */
    public String getAdressSerialized(long mapObjectID) throws JSONException {

        String json=null;

        //take all addresses for the mapObject from the HashMap
        List<AddressEntry> entries=addresses.get(mapObjectID);

        // An id with no addresses yields null rather than an empty "[]" string.
        if(entries!=null){

            JSONArray jarray=new JSONArray();

            //loop trough all the addresses found
            for(AddressEntry addressEntry:entries){

                JSONArray arr = new JSONArray();
                arr.put(addressEntry.houseNumber); //store the house number
                // Coordinates go through shortenDouble, so the JSON holds the shortened text form
                // rather than the raw double.
                arr.put(NumberToStringUtil.shortenDouble(addressEntry.lat)); //store the latitude
                arr.put(NumberToStringUtil.shortenDouble(addressEntry.lon)); //store the longitude
                jarray.put(arr);
            }

            json=jarray.toString();
        }


        return json;
    }
}
