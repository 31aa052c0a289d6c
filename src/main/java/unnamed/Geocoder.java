/*
 * Looks up elevation, forward geocodes and reverse geocodes by calling a web service over HTTP and
 * reports results through callbacks. fetchElevation builds its request up front, then reads a JSON
 * reply on a new thread and calls ElevationCallback from that thread. geocode and reverseGeocode
 * each hand the work to an AsyncTask. Its background step fetches an XML reply, parses it into
 * Address objects and stores any exception in the task. onPostExecute then reports either the
 * array or that exception through GeocodeCallback.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Geocoder {
    public static final class Address {
        public String address;
        public GeoPoint location;

        public Address(String address, GeoPoint location) {
            this.address = address;
            this.location = location;
        }

        @Override
        public final String toString() {
            return address + " (" + location.toString() + ")";
        }
    }

    /**
     * onError receives the exception that ended a lookup; onAddresses receives one entry per
     * result element, which is an empty array when an OK reply holds no results.
     */
    public interface GeocodeCallback {
        void onError(Exception e);
        void onAddresses(Address[] addresses);
    }

    public interface ElevationCallback {
        void onElevation(double elevation);
        void onFailure();
    }

    public static void fetchElevation(GeoPoint location, final ElevationCallback callback) {
        final URL url;
        // Locale.US keeps the decimal separator a dot. Dividing the E6 integers by 1E6 and
        // formatting with %f gives six decimals, e.g. latitudeE6 47123456 becomes 47.123456. A URL
        // error reports onFailure at once on the caller's thread.
        try {
            url = new URL(String.format(Locale.US, "http://maps.googleapis.com/maps/api/elevation/json?locations=%f,%f&sensor=false", location.getLatitudeE6() / 1E6, location.getLongitudeE6() / 1E6));
        } catch (Exception e) {
            callback.onFailure();
            return;
        }
        // Both callbacks fire on this new thread, not on the thread that called fetchElevation.
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                BufferedReader reader;
                HttpURLConnection urlConnection;

                try {
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.connect();
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                } catch (Exception e) {
                    callback.onFailure();
                    return;
                }
                // The whole body is read into one string before parsing. A non-OK status, a
                // missing results key or an empty results array throws into the catch, which
                // reports onFailure; finally disconnects in every case.
                try {
                    String line;
                    StringBuilder jsonString = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        jsonString.append(line);
                    }
                    JSONObject json = new JSONObject(jsonString.toString());

                    if ("OK".equals(json.getString("status"))){
                        JSONArray results = json.getJSONArray("results");
                        // Only the first result's elevation is reported.
                        double elevation = results.getJSONObject(0).getDouble("elevation");
                        callback.onElevation(elevation);
                    } else {
                        throw new Exception("Bad status!");
                    }
                } catch (Exception e) {
                    callback.onFailure();
                    return;
                } finally {
                    urlConnection.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * The lookup runs in an AsyncTask, so the callback is called from onPostExecute rather than
     * from the background step.
     */
    public static void reverseGeocode(GeoPoint location, GeocodeCallback callback) {
        new ReverseGeocodeTask(callback).execute(location);
    }

    public static void geocode(String address, GeocodeCallback callback) {
        new ForwardGeocodeTask(callback).execute(address);
    }

    static final class ForwardGeocodeTask extends AsyncTask<String, Void, Address[]> {
        /**
         * Replaced by the caught exception whenever geocodeAddress fails; a null result only comes
         * from that catch, so onError never receives this initial value.
         */
        Exception error = new Exception("test");
        GeocodeCallback callback;
        
        protected ForwardGeocodeTask(GeocodeCallback callback) {
            this.callback = callback;
        }

        @SuppressWarnings("deprecation")
		private Address[] geocodeAddress(String... address) {
            URL url;
            HttpURLConnection urlConnection = null;
            InputStream response;
            Document doc;

            String language = Locale.getDefault().getLanguage();
            try {
                url = new URL(String.format("http://maps.googleapis.com/maps/api/geocode/xml?address=%s&sensor=false&region=%s&language=%s", URLEncoder.encode(address[0]), Locale.getDefault().getCountry(), language));
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.connect();
                response = urlConnection.getInputStream();
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response);
                // A reply with no status element is treated as malformed. ZERO_RESULTS and any
                // other non-OK status become exceptions with distinct messages, all caught below.
                NodeList status = doc.getElementsByTagName("status");
                if (status.getLength() == 0) {
                    throw new Exception("Bad response from server");
                }
                String statusString = status.item(0).getFirstChild().getNodeValue();
                if ("ZERO_RESULTS".equalsIgnoreCase(statusString)) {
                    throw new Exception("Address not found");
                }
                if (!"OK".equalsIgnoreCase(statusString)) {
                    throw new Exception("Server response: "+statusString);
                }

                NodeList resultNodes = doc.getElementsByTagName("result");

                int count = resultNodes.getLength();
                // The array is sized from the result count, so an OK status with no result
                // elements returns an empty array.
                Address[] addresses = new Address[count];

                for (int i = 0; i < resultNodes.getLength(); i++) {
                    Element resultElement = (Element)resultNodes.item(i);
                    // Each result must contain formatted_address and geometry/location; if one is
                    // absent, the NullPointerException is caught and the whole lookup fails.
                    String addrString = resultElement.getElementsByTagName("formatted_address").item(0).getFirstChild().getNodeValue();
                    Element geometry = (Element)resultElement.getElementsByTagName("geometry").item(0);
                    Element loc = (Element)geometry.getElementsByTagName("location").item(0);
                    // lat and lng are found by scanning location's children by name, and a missing
                    // one stays 0. The int cast truncates toward zero, e.g. 47.1234567 times 1E6
                    // becomes 47123456.
                    int lat = 0, lng = 0;
                    for (int j = 0; j < loc.getChildNodes().getLength(); j++) {
                        Node location = loc.getChildNodes().item(j);
                        if ("lat".equalsIgnoreCase(location.getNodeName())) {
                            lat = (int)(Double.parseDouble(location.getFirstChild().getNodeValue()) * 1E6); // Convert to e6
                        } else if ("lng".equalsIgnoreCase(location.getNodeName())) {
                            lng = (int)(Double.parseDouble(location.getFirstChild().getNodeValue()) * 1E6); // Convert to e6
                        }
                    }
                    addresses[i] = new Address(addrString, new GeoPoint(lat, lng));
                }

                return addresses;
            } catch (Exception e) {
                error = e;
                return null;
            } finally {
                // Runs whether parsing succeeded or threw; urlConnection is still null when the
                // URL or openConnection failed before it was assigned.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

		@Override
        protected final Address[] doInBackground(String... address) {
            return geocodeAddress(address);
        }

        @Override
        protected final void onPostExecute(Address[] result) {
            // A null result means geocodeAddress caught an exception, which is now held in error.
            if (result == null) {
            	callback.onError(error);
            	return;
            }
            callback.onAddresses(result);
        }
    }

    static final class ReverseGeocodeTask extends AsyncTask<GeoPoint, Void, Address[]> {
        /**
         * Overwritten by geocodeLocation's catch before any null result reaches onPostExecute.
         */
        Exception error = new Exception("test");
        GeocodeCallback callback;
        
        protected ReverseGeocodeTask(GeocodeCallback callback) {
            this.callback = callback;
        }
        
		private Address[] geocodeLocation(GeoPoint... location) {
            URL url;
            HttpURLConnection urlConnection = null;
            InputStream response;
            Document doc;

            String language = Locale.getDefault().getLanguage();
            try {
                // Only location[0] is used. Locale.US keeps the decimal separator a dot, and the
                // E6 values become six-decimal degrees, e.g. longitudeE6 -122419416 gives
                // -122.419416.
                url = new URL(String.format(Locale.US, "http://maps.googleapis.com/maps/api/geocode/xml?latlng=%f,%f&sensor=false&region=%s&language=%s", location[0].getLatitudeE6() / 1E6, location[0].getLongitudeE6() / 1E6, Locale.getDefault().getCountry(), language));
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.connect();
                response = urlConnection.getInputStream();
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response);
                NodeList status = doc.getElementsByTagName("status");
                if (status.getLength() == 0) {
                    throw new Exception("Bad response from server");
                }
                String statusString = status.item(0).getFirstChild().getNodeValue();
                if ("ZERO_RESULTS".equalsIgnoreCase(statusString)) {
                    throw new Exception("Address not found");
                }
                if (!"OK".equalsIgnoreCase(statusString)) {
                    throw new Exception("Server response: "+statusString);
                }

                // Result parsing here matches ForwardGeocodeTask line for line, so a change to the
                // reply format has to be made in both.
                NodeList resultNodes = doc.getElementsByTagName("result");

                int count = resultNodes.getLength();
                Address[] addresses = new Address[count];

                for (int i = 0; i < resultNodes.getLength(); i++) {
                    Element resultElement = (Element)resultNodes.item(i);
                    String addrString = resultElement.getElementsByTagName("formatted_address").item(0).getFirstChild().getNodeValue();
                    Element geometry = (Element)resultElement.getElementsByTagName("geometry").item(0);
                    Element loc = (Element)geometry.getElementsByTagName("location").item(0);
                    int lat = 0, lng = 0;
                    for (int j = 0; j < loc.getChildNodes().getLength(); j++) {
                        Node locationNode = loc.getChildNodes().item(j);
                        if ("lat".equalsIgnoreCase(locationNode.getNodeName())) {
                            lat = (int)(Double.parseDouble(locationNode.getFirstChild().getNodeValue()) * 1E6); // Convert to e6
                        } else if ("lng".equalsIgnoreCase(locationNode.getNodeName())) {
                            lng = (int)(Double.parseDouble(locationNode.getFirstChild().getNodeValue()) * 1E6); // Convert to e6
                        }
                    }
                    addresses[i] = new Address(addrString, new GeoPoint(lat, lng));
                }

                return addresses;
            } catch (Exception e) {
                error = e;
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

		@Override
        protected final Address[] doInBackground(GeoPoint... location) {
            return geocodeLocation(location);
        }

        @Override
        protected final void onPostExecute(Address[] result) {
            if (result == null) {
            	callback.onError(error);
            	return;
            }
            callback.onAddresses(result);
        }
    }
}
