/*
 * A row of the ignore table: a generated numeric id plus an app's name and package name, each of
 * which may be null.
 */
package com.pellezo.stop.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class IgnoreAppBean {
    /**
     * The id stays null on a new object until the DAO writes back the rowid that SQLite assigns on
     * insert.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String pkg;

    public IgnoreAppBean(Long id, String name, String pkg) {
        this.id = id;
        this.name = name;
        this.pkg = pkg;
    }

    /**
     * The empty constructor serves code that fills the fields through the setters.
     */
    public IgnoreAppBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkg() {
        return this.pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
