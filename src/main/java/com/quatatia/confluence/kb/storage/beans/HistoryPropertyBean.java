package com.quatatia.confluence.kb.storage.beans;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Main storage of all the history related to a Translated Article. It stores the history
 * of all actions done to the Translated Article and delegates all the information of the actions to a
 * {@link HistoryRecordBean} for every action. All the {@link HistoryRecordBean}s are chained
 * into this bean.
 * The max amount of records stored is specified by {@link HistoryPropertyBean#size}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryPropertyBean {

    /**
     * Static, so one cap is shared by every history and its builder, and Jackson does not write
     * it.
     */
    private static int size = 100;

    /**
     * Oldest record at the head, newest at the tail. Null until the first record is added or a
     * list is set.
     */
    private LinkedList<HistoryRecordBean> history;

    /**
    * Zero-arg constructor.
    * 
    * @see #Builder
    */
    public HistoryPropertyBean() {
    }

    /**
    * Constructor using {@link #Builder}
    * 
    * @param builder The {@link #Builder} used to generate this bean.
    * @see #Builder
    */
    public HistoryPropertyBean(Builder builder) {
        // The builder's list is shared, not copied, so records added to the builder later also
        // show up here.
        this.history = builder.history;
    }

    /**
     * Gets the history records of this history property object.
     *  
     * @return The collection of {@link HistoryRecordBean}s.
     */
    public Collection<HistoryRecordBean> getHistory() { return history; }

    /**
     * Sets the collection of history records to this history property object.
     *
     * @param history The collection of {@link HistoryRecordBean}s.
     */
    public void setHistory(LinkedList<HistoryRecordBean> history) {
        this.history = history;
    }

    /**
    * Adds an {@link HistoryRecordBean} to this bean. The amount of records of this
    * bean cannot exceed the max amount specified by {@link HistoryPropertyBean#size} so this
    * method removes old records when the limit is reached before adding the new record.
    * 
    * @param historyRecord The {@link HistoryRecordBean} written to the history of this Translated Article.
    */
    public void addHistoryRecord(HistoryRecordBean historyRecord) {
        // Created lazily, so a fresh or deserialized bean may still report a null history.
        if (this.history == null) {
            this.history = new LinkedList<>();
        }
        // A loop instead of a single removal also trims a list set from outside that is already
        // over the cap. With 100 stored, one record is dropped, leaving 99 before the add.
        while (this.history.size() >= size) {
            // poll takes from the head, which is always the oldest record.
            this.history.poll();
        }
        this.history.add(historyRecord);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Builder pattern definition for HistoryPropertyBean.
     */
    public static class Builder {

        private LinkedList<HistoryRecordBean> history;

        /**
        * Adds an {@link HistoryRecordBean} to this bean. The amount of records of this
        * bean cannot exceed the max amount specified by {@link HistoryPropertyBean#size} so this
        * method removes old records when the limit is reached before adding the new record.
        * 
        * @param historyRecord The {@link HistoryRecordBean} written to the history of this Translated Article.
        */
        public Builder addHistoryRecord(HistoryRecordBean historyRecord) {
            if (this.history == null) {
                this.history = new LinkedList<>();
            }
            // Same cap and trimming as the bean, so a built history never starts above the limit.
            while (this.history.size() >= size) {
                this.history.poll();
            }
            this.history.add(historyRecord);
            return this;
        }

        /**
        * Gets an instance of {@link HistoryPropertyBean} with all of
        * the attributes currently set.
        * 
        * @return The instance of HistoryPropertyBean.
        */
        public HistoryPropertyBean build() {
            HistoryPropertyBean historyPropertyBean = new HistoryPropertyBean(this);
            return historyPropertyBean;
        }
    }
}
