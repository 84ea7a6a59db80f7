/*
 * Holds one downloadable item. List fields are title, teaser, image, id, link, sections, issue and
 * disc; detail fields are size, licence and system, and setParams copies them out of a JSON-bound
 * Params object. Instances cross component boundaries as a Parcel, but the parcel carries only
 * title, teaser, image, downloadId, link, sections, issueId and disc. Size, licence and system
 * come back as 0 and null after unparcelling. The Parcel constructor must read values in exactly
 * the order writeToParcel writes them, so the two methods have to change together.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Download implements Parcelable {


  private long                 size;
  private String               licence;
  private String               system;
  private String               title;
  private String               teaser;
  private String               image;
  private String               downloadId;
  private String               link;
  private List<String>         sections;
  private long                 issueId;
  private int                  disc;


  public Download() {
  }


  /**
   * Overwrites size, licence, system and link from the parsed detail JSON. It dereferences
   * attributes and systems, so both must be present, or a NullPointerException is thrown. The
   * system value is the comma-joined list built by Systems.setSystem.
   */
  public void setParams( Params params ) {
    size = params.attributes.size;
    licence = params.licence;
    system = params.systems.finalizedSystem;
    link = params.url;
  }


  public long getSize() {
    return size;
  }


  public void setSize( long size ) {
    this.size = size;
  }


  public String getLicence() {
    return licence;
  }


  public void setLicence( String licence ) {
    this.licence = licence;
  }


  public String getSystem() {
    return system;
  }


  public void setSystem( String system ) {
    this.system = system;
  }


  public String getTitle() {
    return title;
  }


  public void setTitle( String title ) {
    this.title = title;
  }


  public String getTeaser() {
    return teaser;
  }


  public void setTeaser( String teaser ) {
    this.teaser = teaser;
  }


  public String getImage() {
    return image;
  }


  public void setImage( String image ) {
    this.image = image;
  }


  public long getIssueId() {
    return issueId;
  }


  public void setIssueId( long issueId ) {
    this.issueId = issueId;
  }


  public String getDownloadId() {
    return downloadId;
  }


  public void setDownloadId( String downloadId ) {
    this.downloadId = downloadId;
  }


  public int getDisc() {
    return disc;
  }


  public void setDisc( int disc ) {
    this.disc = disc;
  }


  public List<String> getSections() {
    return sections;
  }


  public void setSections( List<String> sections ) {
    this.sections = sections;
  }


  public String getLink() {
    return link;
  }


  public void setLink( String link ) {
    this.link = link;
  }


  /**
   * Reads back in writeToParcel order: five strings, the section list, then issueId and disc as
   * one-element arrays. The array sizes here must match what was written, five strings and one
   * value each.
   */
  public Download( Parcel in ) {
    String[] strings = new String[5];
    in.readStringArray( strings );
    title = strings[0];
    teaser = strings[1];
    image = strings[2];
    downloadId = strings[3];
    link = strings[4];

    // A fresh list is required because readStringList fills the list it is given.
    sections = new ArrayList<>();
    in.readStringList( sections );

    long[] longs = new long[1];
    in.readLongArray( longs );
    issueId = longs[0];
    int[] ints = new int[1];
    in.readIntArray( ints );
    disc = ints[0];
  }


  /**
   * Parcelable requires this static CREATOR; it rebuilds each item through the Parcel constructor.
   */
  public static final Creator<Download> CREATOR = new Creator<Download>() {


    @Override
    public Download createFromParcel( Parcel source ) {
      return new Download( source );
    }


    @Override
    public Download[] newArray( int size ) {
      return new Download[size];
    }
  };


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel( Parcel dest, int flags ) {
    // The position of each string is the index the Parcel constructor assigns it from, so
    // reordering here scrambles the fields on the other side.
    String[] strings = new String[] { title, teaser, image, downloadId, link };
    dest.writeStringArray( strings );
    dest.writeStringList( sections );

    dest.writeLongArray( new long[] { issueId } );
    dest.writeIntArray( new int[] { disc } );
  }

  /**
   * Maps the download detail JSON; keys without a field here are ignored instead of failing the
   * parse.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class Params {

    @JsonProperty( "@attributes" )
    public Attributes attributes;

    public String     licence;
    public Systems    systems;
    public String     url;

    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Attributes {

      @JsonProperty( "size" )
      public long size;


      /**
       * The size arrives as text and is parsed to a long. Non-numeric text throws
       * NumberFormatException.
       */
      public void setSize( String size ) {
        this.size = Long.parseLong( size );
      }
    }

    public static class Systems {

      public String finalizedSystem;


      /**
       * Joins the system names with ", ", adding the separator after every element except the
       * last. For example, ["Windows", "Mac"] gives "Windows, Mac", one element gives just that
       * name, and an empty list gives an empty string.
       */
      public void setSystem( List<String> system ) {
        StringBuilder result = new StringBuilder();
        int counter = 0;
        for( String s : system ) {
          result.append( s );
          if( counter + 1 != system.size() ) {
            result.append( ", " );
          }
          counter++;
        }
        finalizedSystem = result.toString();
      }
    }
  }
}
