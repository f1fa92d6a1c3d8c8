/*
 * Holds a link's id, name and description, and lists the distinct document class ids attached to
 * the link by fetching its connections from a Spring-managed LinkService. The id must be set,
 * through setId, before getAllDocClassInLink is called, because it is the key passed to the
 * service.
 */
package com.talrarex.database;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

public class LinkTable
{
    private Long id;
    private String linkName;
    private String linkDescription;
    
    public LinkTable()
    {
               
    }
    
    public LinkTable(String linkName, String linkDescription)
    {      
        this.linkName = linkName;
        this.linkDescription = linkDescription;        
    }
    
        
    
    /**
     * Returns each document class id once, as a string, in the order of its first connection. Null
     * entries in the service's list are skipped.
     */
    public ArrayList<String> getAllDocClassInLink()
    {
        ArrayList<String> alDocClassId = new ArrayList<>();

        // The service is looked up in the Spring context on every call instead of being kept in a
        // field.
        LinkService ls = SpringContext.getBean(LinkService.class);
        List<LinkConnection> alLinkConnections = ls.getLinkConnectionsForLink(id);


        
        for(LinkConnection linkConnectionTable : alLinkConnections)
        {
            
            // The contains check keeps duplicates out, so three connections to the same class
            // yield one id. Each check is a linear scan of the list built so far.
            if(linkConnectionTable != null &&
                    !alDocClassId.contains(linkConnectionTable.getDocumentClass().getId().toString()))
            {
                       
                
                alDocClassId.add(linkConnectionTable.getDocumentClass().getId().toString());
            }

        }

        return alDocClassId;
    }


    /**
     * Sets the name and description given in the link form.
     */
    public void UpdateLinkTable(String linkName, String linkDescription)
    {
        this.linkName = linkName;
        this.linkDescription = linkDescription;
    }

    public Long getId()
    {
        return id;
    }
    
    public String getLinkName()
    {
        return linkName;
    }
    
    public String getLinkDescription()
    {
        return linkDescription;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setLinkName(String linkName)
    {
        this.linkName = linkName;
    }

    public void setLinkDescription(String linkDescription)
    {
        this.linkDescription = linkDescription;
    }
    
    
    
    
}
