/*
 * Holds one stored entry as a plain mutable value: its page, title, date, content, read and
 * favourite flags, image URL list and link. SearchFragment fills it through the nine-argument
 * constructor in cursor column order. The six-argument constructor leaves content, the image list
 * and url null, and the empty constructor leaves every field at its default.
 */
package com.mobile.mother.model;

public class EntryItem {
    private String title;
    private String date;
    private String content;
    private String page;
    private String imgurllist;
    private String url;
    /**
     * is_read and fav are package-visible ints used as flags; the fragments' clauses test
     * is_read=0 and fav=1.
     */
    int is_read;
    int fav;
    long id;

    public EntryItem() {	}

    /**
     * Arguments follow the cursor's column order, with page before title, which differs from the
     * order the fields are declared in.
     */
    public EntryItem(long id, String page, String title, String date, String cont, int is_read, int fav, String imgurllist, String url) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.content = cont;
        this.page = page;
        this.is_read = is_read;
        this.fav = fav;
        this.imgurllist = imgurllist;
        this.url = url;
    }

    /**
     * Sets only the id, page, title, date and the two flags; content, imgurllist and url stay
     * null, so their getters return null.
     */
    public EntryItem(long id, String page, String title, String date, int is_read, int fav) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.page = page;
        this.is_read = is_read;
        this.fav = fav;


    }


    public String getTitle(){
        return this.title;
    }

    public String getDate() {
        return this.date;
    }

    public String getContent() {
        return this.content;
    }

    public String getPage() {
        return this.page;
    }

    public int getIs_Read() {
        return this.is_read;
    }

    public long getID(){
        return this.id;

    }

    public int getFav(){
        return this.fav;
    }

    public String getImgUrlList(){
        return this.imgurllist;
    }

    public String getURL(){
        return this.url;
    }

    public void setURL(String url){
        this.url =url;
    }

    /**
     * Both setters store the given string as it is; the image list is kept as a single string, not
     * split.
     */
    public  void setImgURLS(String imgurllist){
        this.imgurllist=imgurllist;
    }

    public void setTitle(String title){
        this.title=title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setIs_Read(int is_read) {
        this.is_read = is_read;
    }

    public void setID(long id){
        this.id = id;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }
}
