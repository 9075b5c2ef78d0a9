/*
 * Walks search results one element or one block at a time, parsing each response with init into
 * the shared results list. The first page is parsed in the constructor; fetchNextPage sets "start"
 * to the server's nextStart, requests the same URL again, and init appends the new page and
 * replaces the paging counters. When a response carries no start, num or nextStart, every result
 * is treated as loaded: init sorts the list with the elements' compare, and nextStart becomes -1
 * so no further pages are requested.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.HttpRequestHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ResultCursor<T extends PageableResultType> implements Enumeration<T> {
  /**
   * total, start, num and nextStart come from the server, which numbers results from 1; position
   * is a 0-based index into results.
   */
  int total = 0,start = 0,num = 0,nextStart = 0,position = 0;
  String url = "";
  Map<String,String> params = null;
  Class<T> itemClass = null;
  Catalog catalog;
  Filter filter = null;
  List<T> results = new ArrayList<T>();

  protected ResultCursor(Catalog catalog,String url,Map<String,String> params,JsonParser parser,Class<T> clss,Filter filter){
    this.itemClass = clss;
    this.filter = filter;
    this.url = url;
    this.params = params;
    this.catalog = catalog;
    init(parser);
  }

  protected void init(JsonParser parser){
    try {
      // Lets raw control characters inside string values parse instead of failing.
      parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
      while (parser.nextToken() != JsonToken.END_OBJECT){
        String currentName = parser.getCurrentName();
        parser.nextToken();
        if (currentName.equals("total")){
          total = parser.getIntValue();
        }
        else if (currentName.equals("start")){
          start = parser.getIntValue();
        }
        else if (currentName.equals("num")){
          num = parser.getIntValue();
        }
        else if (currentName.equals("nextStart")){
          nextStart = parser.getIntValue();
        }
        else if (currentName.equals("results") || currentName.equals("relatedItems")){
          if (parser.getCurrentToken() != JsonToken.START_ARRAY)
            throw new RuntimeException("Invalid Json response..");
          else {
            while (parser.nextToken() != JsonToken.END_ARRAY){
              T res = itemClass.newInstance();
              // An element is kept only when its fromJson returns true; rejected or non-object
              // entries are dropped.
              if (res.fromJson(parser,filter,catalog))
                results.add(res);
            }
          }
        }
      }
      // unpaged response: sort all results locally and mark the cursor as complete
      if (this.start == 0 && num == 0 && nextStart == 0){
        this.start = 0;
        total = results.size();
        PriorityQueue<T> sorter = new PriorityQueue<T>(total, new Comparator<T>() {
          @Override
          public int compare(T lhs, T rhs) {
            return lhs.compare(rhs);
          }
        });
        for (T item : results)
          sorter.add(item);
        for (int i=results.size()-1;i>=0;i--){
          results.remove(i);
          results.add(i, sorter.remove());
        }
        num = total;
        nextStart = -1;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getCount(){
    return total;
  }

  public void reset(){
    this.position = 0;
  }

  @Override
  public boolean hasMoreElements() {
    // Counts against total, not the loaded size, so it reports more elements even when they still
    // have to be fetched.
    return position != total;
  }

  @Override
  public T nextElement() {
    if (position == total)
      throw new NoSuchElementException();    
    // With start 1, num 10 and nextStart 11, reaching position 10 fetches results 11 to 20 into
    // indices 10 to 19 before reading; unpaged cursors have nextStart -1, so this never matches.
    if (position == nextStart - 1 )
      fetchNextPage();
    return results.get(position++);   
  }

  public List<T> nextTenElements(){
    if (position == total)
      throw new NoSuchElementException();    
    // Fetches one more page when fewer than ten loaded elements remain; the returned list holds up
    // to ten elements and is shorter only at the end.
    if (nextStart!=-1 && results.size() - position < 10)
      fetchNextPage();
    List<T> nextTen;
    if ( position + 10 <= total){
      // The sublist is copied so later page fetches do not affect it.
      nextTen = new ArrayList<T>(results.subList(position,position+10));
      position += 10;
    }
    else {
      nextTen = new ArrayList<T>(results.subList(position, total));
      position = total;
    }
    return nextTen;
  }

  public void close(){

  }

  public int available(){
    return results.size();
  }

  public void seek(int pos){
    // Positions are limited to elements already loaded, not to total.
    if (pos < 0 || pos >= results.size())
      throw new IndexOutOfBoundsException("Cannot seek the cursor to the specified position " + pos);
    this.position = pos;
  }

  public List<T> getElements(int low,int high){
    // Keeps fetching pages until high is loaded or every result has been fetched; stops early
    // if a fetch adds nothing.
    while (high > results.size()-1 && results.size() < total){
      int before = results.size();
      fetchNextPage();
      if (results.size() == before)
        break;
    }
    // high is inclusive: low 5 and high 14 return ten elements, and high at or beyond total is cut
    // back to total.
    return new ArrayList<T>(high < total?results.subList(low, high+1):results.subList(low, total));
  }

  private void fetchNextPage(){
    try {
      // Writes into the same map given to the constructor, so the caller's params also gain the
      // "start" key; a failed request is printed and leaves results unchanged.
      params.put("start", ""+nextStart);      
      JsonParser parser = HttpRequestHandler.getJson(this.url, this.params);
      init(parser);    
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }
}
