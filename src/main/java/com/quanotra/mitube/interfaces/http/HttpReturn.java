/*
 * Pairs a success flag with the returned text for one HttpAccess request group.
 */
package com.quanotra.mitube.interfaces.http;

public class HttpReturn
{
    public boolean result = false;
    public String returnString = "";

    public HttpReturn(boolean resultIn, String returnStringIn) {
        result = resultIn;
        returnString = returnStringIn;
    }
}
