/*
 * A row of the manual table, holding a generated numeric id and an app's name and package name,
 * each of which may be null.
 */
package com.pellezo.stop.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class ManualAppBean {
    /**
     * Null on a new object until the DAO stores the rowid that SQLite assigned on insert.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String pkg;

    public ManualAppBean(Long id, String name, String pkg) {
        this.id = id;
        this.name = name;
        this.pkg = pkg;
    }

    /**
     * The empty constructor is there for code that sets the fields one by one.
     */
    public ManualAppBean() {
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
