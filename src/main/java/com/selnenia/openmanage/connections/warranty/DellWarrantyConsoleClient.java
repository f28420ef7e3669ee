/*
 * Checks a device's warranty from the command line and reports it as one "ExitCode=N~~~message"
 * line plus a matching process exit code. main builds the request URL from the service tag and
 * fetches the XML reply through DellWarrantyConsoleCore.execute. It passes the reply to
 * parseReport, which pulls the asset header fields and the entitlement node lists from the DOM and
 * hands them to buildReport. buildReport writes one report entry per entitlement and works out the
 * days left on each. It then chooses exit 2, 1 or 0 by comparing the largest count with the
 * critical and warning thresholds. The methods report their outcome by printing and calling
 * System.exit rather than by returning values, and errors along the way end with exit 3.
 */
package com.selnenia.openmanage.connections.warranty;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DellWarrantyConsoleClient {
    /**
     * Request verbs for DellWarrantyConsoleCore.execute, whose name becomes the HTTP request
     * method; main only passes GET.
     */
    public enum HttpMethod
    {
        GET,
        POST,
        PUT,
        DELETE
    }

    // The API Key Needs To be entered here........
    private static String apiKey = "YOUR_API_KEY";
    /**
     * Expects four arguments in order: service tag, base URL, critical days, warning days; with
     * fewer, reading args throws before the try block is entered.
     */
    public static void main(String[] args)
    {
        String serviceTag = args[0];
        // The literal "https\\:" is the text https\: (an escaped colon), which is rewritten to a
        // plain "https:".
        String baseUrl = args[1].replace("https\\:","https:");
        // The tag is appended as-is, so the base URL must already end with whatever separator
        // precedes the tag.
        String wUrl = baseUrl + serviceTag;
        String critical = args[2];
        String warning = args[3];
        DellWarrantyConsoleCore warrantyCore = new DellWarrantyConsoleCore();
        try{
            String wResponse = warrantyCore.execute(HttpMethod.GET, wUrl, serviceTag, apiKey);
            // execute returns text with this prefix instead of XML when the HTTP status is not
            // 200, so the prefix is how a failed call is told apart.
            if(wResponse.startsWith("Error occurred during")){
                System.out.println("ExitCode=3~~~Error occurred while communicating to Warranty API service "+serviceTag);
                System.exit(3);
            }
            else{
                parseReport(wResponse, serviceTag, warning, critical);
            }
        }
        catch(XPathExpressionException | ParserConfigurationException e){
            System.out.println("ExitCode=3~~~Error occurred while fetching Warranty detail for ServiceTag: "+serviceTag);
            System.exit(3);
        }
        catch(Exception e){
            System.out.println("ExitCode=3~~~Error occurred while fetching Warranty detail for ServiceTag: "+serviceTag);
            System.exit(3);
        }
    }

    /**
     * Pulls the device description, the ship date and the entitlement element lists out of the
     * reply, keeping empty strings or null lists for anything absent.
     */
    private static void parseReport(String responseXML, String serviceTag, String warning, String critical) throws ParseException{
        String deviceType = "";
        String shipdate = "";
        NodeList ItemNumber = null;
        NodeList StartDate = null;
        NodeList EndDate = null;
        NodeList EntitlementType = null;
        NodeList ServiceLevelDescription = null;
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Secure processing and disabled external entities stop the parser from resolving
            // external entity references found in the reply.
            dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuild = dbFactory.newDocumentBuilder();
            Document doc = docBuild.parse(new InputSource(new StringReader(responseXML)));
            doc.getDocumentElement().normalize();
            NodeList deviceAssetInformationData = doc.getElementsByTagName("AssetHeaderData");
            // If several AssetHeaderData elements exist, each one overwrites deviceType and
            // shipdate, so the last one wins.
            for(int j = 0; j < deviceAssetInformationData.getLength(); j++)
            {
                Node nAst = deviceAssetInformationData.item(j);
                if(nAst.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement1 = (Element)nAst;
                    // If MachineDescription is missing, item(0) is null and the chained call
                    // throws, which ends in exit 3 below; if it is empty, it has no child text
                    // node and the "" default stays.
                    Node machineDesc = eElement1.getElementsByTagName("MachineDescription").item(0).getChildNodes().item(0);
                    if(machineDesc!=null){
                        deviceType = machineDesc.getNodeValue().trim();
                    }
                    Node shipDate = eElement1.getElementsByTagName("ShipDate").item(0).getChildNodes().item(0);
                    if(shipDate!=null){
                        shipdate = toDisplayDate(shipDate.getNodeValue().trim());
                    }
                }
            }
            NodeList deviceWarrantyInformationData = doc.getElementsByTagName("AssetEntitlementData");
            // Only the last AssetEntitlementData element's lists are kept; each list holds every
            // matching descendant in document order, and buildReport indexes them in parallel by
            // position.
            for(int j = 0; j < deviceWarrantyInformationData.getLength(); j++)
            {
                Node nAst = deviceWarrantyInformationData.item(j);
                if(nAst.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement2 = (Element)nAst;
                    ItemNumber = eElement2.getElementsByTagName("ItemNumber");
                    StartDate = eElement2.getElementsByTagName("StartDate");
                    EndDate = eElement2.getElementsByTagName("EndDate");
                    EntitlementType = eElement2.getElementsByTagName("EntitlementType");
                    ServiceLevelDescription = eElement2.getElementsByTagName("ServiceLevelDescription");
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("ExitCode=3~~~Error occurred while fetching Warranty detail for ServiceTag: "+serviceTag);
            System.exit(3);
        }
        // With no AssetEntitlementData element, the lists reach buildReport as null, and the
        // exception this causes there is caught in main.
        buildReport(deviceType, serviceTag, shipdate, ItemNumber, StartDate, EndDate, EntitlementType, ServiceLevelDescription, warning, critical);
    }

    /**
     * Entry j reads the j-th element of every list, so each list must be at least as long as
     * EntitlementType.
     */
    private static void buildReport(String deviceType, String serviceTag, String shipdate, NodeList ItemNumber, NodeList StartDate, NodeList EndDate, NodeList EntitlementType, NodeList ServiceLevelDescription, String warning, String critical) throws ParseException {
        ArrayList<Integer> remainingDays = new ArrayList<Integer>();
        StringBuilder reportBuilder = new StringBuilder();
        String warrantyEndDateToDisplay = "";
        String warrantyStartDateToDisplay = "";
        int reqDays = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The reply's dates are UTC, so the current time is formatted and parsed in UTC too.
        // Formatting and re-parsing it drops its milliseconds.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentCalendar = dateFormat.format(new Date());
        for (int j = 0; j<EntitlementType.getLength();j++) {
            reportBuilder.append("#"+(j+1)+" ");
            reportBuilder.append("ServiceTag = "+serviceTag+", ");

            Node sLevel = ServiceLevelDescription.item(j).getChildNodes().item(0);
            if(sLevel!=null){
                reportBuilder.append("Service Level Details = "+sLevel.getNodeValue().trim()+", ");
            }
            else{
                reportBuilder.append("Service Level Details = "+"Not Available"+", ");
            }

            Node item = ItemNumber.item(j).getChildNodes().item(0);
            if(item!=null){
                reportBuilder.append("Item Number = "+item.getNodeValue().trim()+", ");
            }
            else{
                reportBuilder.append("Item Number = "+"Not Available"+", ");
            }

            reportBuilder.append("Device Type = "+deviceType+", ");

            reportBuilder.append("Ship Date(UTC) = "+shipdate+", ");

            Node startDate = StartDate.item(j).getChildNodes().item(0);
            if(startDate!=null){
                warrantyStartDateToDisplay = toDisplayDate(startDate.getNodeValue().trim());
                reportBuilder.append("Start Date(UTC) = "+warrantyStartDateToDisplay+", ");
            }
            else{
                reportBuilder.append("Start Date(UTC) = "+"Not Available"+", ");
            }

            Node endDate = EndDate.item(j).getChildNodes().item(0);
            if(endDate!=null){
                warrantyEndDateToDisplay = toDisplayDate(endDate.getNodeValue().trim());
                // Integer division truncates toward zero: 1.5 days (129,600,000 ms) gives 1, and
                // -2.5 days gives -2.
                long diff = dateFormat.parse(warrantyEndDateToDisplay).getTime() - dateFormat.parse(currentCalendar).getTime();
                reqDays = (int) ((diff / 1000) / 60 / 60 / 24);
                // The unclamped count is stored, so remainingDays can hold negative values even
                // though the report shows at least 0.
                remainingDays.add(reqDays);
                reportBuilder.append("End Date(UTC) = "+warrantyEndDateToDisplay+", ");
            }
            else{
                reportBuilder.append("End Date(UTC) = "+"Not Available"+", ");
                reqDays = 0;
                // A missing end date counts as 0 days, so it decides the result only if no other
                // entitlement has more than 0 days left.
                remainingDays.add(0);
            }
            reqDays = (reqDays<0)?0:reqDays;
            reportBuilder.append("Days Remaining = "+reqDays);
            reportBuilder.append("<br>");
        }
        // Takes the longest-running entitlement, so the device is OK while any one entitlement
        // exceeds both thresholds; an empty list throws NoSuchElementException.
        Integer mostReqDays = Collections.max(remainingDays);
        reportBuilder.trimToSize();
        // drop the trailing "<br>"
        reportBuilder.delete(reportBuilder.length()-4, reportBuilder.length());
        // Example with critical 30 and warning 60: a maximum of 20 gives exit 2, 45 gives exit 1
        // and 90 gives exit 0.
        if(mostReqDays<=Integer.parseInt(critical)){
            System.out.println("ExitCode=2~~~"+reportBuilder.toString());
            System.exit(2);
        }
        else if(mostReqDays<=Integer.parseInt(warning)){
            System.out.println("ExitCode=1~~~"+reportBuilder.toString());
            System.exit(1);
        }
        else if(mostReqDays>Integer.parseInt(warning) && mostReqDays>Integer.parseInt(critical)){
            System.out.println("ExitCode=0~~~"+reportBuilder.toString());
            System.exit(0);
        }
        else{
            System.out.println("ExitCode=3~~~"+reportBuilder.toString());
            System.exit(3);
        }
    }

    // Turns an ISO timestamp ("yyyy-MM-ddThh:mm:ss") into "yyyy-MM-dd hh:mm:ss"
    private static String toDisplayDate(String warrantyDateGMT) {
        // Every 'T' in the text is replaced, and any characters after the seconds are kept.
        return warrantyDateGMT.replace("T", " ");
    }

    // XOR-decodes a string with a running key
    public static String regionMatches(int key, String str) {
        int mask = 0x5F;
        char[] chars = str.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            // Because & binds tighter than ^, each char is XORed with key & 0x5F; key then rises
            // by one per char, so running the method again with the same starting key restores the
            // input.
            chars[idx] = (char) (key & mask ^ chars[idx]);
            key++;
        }
        // intern returns the pooled instance for equal text.
        return String.valueOf(chars).intern();
    }
}
