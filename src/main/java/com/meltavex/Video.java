package com.meltavex;

/**
 * One row of the stream list: a country header when it is a separator, else a stream with its
 * language, 24/7 flag and URL.
 */
public class Video 
{
    private String name;
    private String language;
    private boolean nonStop;
    private boolean separator;
    private String url;
    
    public Video(String name, String language, boolean nonStop, boolean separator, String url) 
    {
        this.name = name;
        this.language = language;
        this.nonStop = nonStop;
        this.separator = separator;
        this.url = url;
    }
    
    public String getName() 
    {
        return name;
    }
    
    public String getLanguage() 
    {
        return language;
    }
    
    public boolean isNonStop() 
    {
        return nonStop;
    }
    
    public boolean isSeparator() 
    {
        return separator;
    }
    
    public String getUrl() 
    {
        return url;
    }
}
