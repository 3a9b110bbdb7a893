package com.quatatia.confluence.kb.storage.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the storage space of the map between labels and article ids, a collection of
 * all {@link LabelMapBean}s for a space with a translated Knowledge Base.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceLabelMapPropertyBean<T extends LabelMapBean> {

  /**
   * LabelMapBean is abstract, so reading this collection back needs the concrete element type made
   * known to Jackson.
   */
  @JsonProperty
  private Collection<T> labelMap;

  /**
  * Zero-arg constructor, do not use manually.
  * 
  * @see #Builder
  */
  public SpaceLabelMapPropertyBean() {
  }

  /**
  * Constructor using {@link #Builder}
  * 
  * @param builder The {@link #Builder} used to generate this bean.
  * @see #Builder
  */
  public SpaceLabelMapPropertyBean(Builder<T> builder) {
    // The builder's list is shared, not copied.
    this.labelMap = builder.labelMap;
  }

  /**
   * Gets the label mapping between labels and language versions.
   * 
   * @return The collection with all the label mappings
   */
  public Collection<T> getLabelMap() {
    return labelMap;
  }

  /**
   * Sets the label map collection.
   * 
   * @param labelMap The collection of label map.
   * @see LabelMapBean
   */
  public void setLabelMap(Collection<T> labelMap) {
    this.labelMap = labelMap;
  }

  /**
   * Adds a new mapping to this bean.
   * 
   * @param mapBean The mapping to be added
   * @see LabelMapBean
   */
  public void addLabelMap(T mapBean) {
    // Created lazily as an ArrayList. Insertion order is kept and duplicates are allowed.
    if (this.labelMap == null) {
      this.labelMap = new ArrayList<>();
    }
    this.labelMap.add(mapBean);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  /**
   * @return <code>true</code> if both objects are equals, <code>false</code>
   *         otherwise.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    // The raw instanceof ignores the type argument, so beans with different element types but
    // equal collections compare equal.
    if (!(o instanceof SpaceLabelMapPropertyBean)) {
      return false;
    }

    SpaceLabelMapPropertyBean<T> mappingPropertyBean = (SpaceLabelMapPropertyBean<T>) o;

    // Equality rests only on the collection, matching hashCode.
    return Objects.equals(labelMap, mappingPropertyBean.labelMap);
  }

  /**
   * @return the hash code.
   */
  @Override
  public int hashCode() {
    return Objects.hash(labelMap);
  }

  /**
  * Buider pattern definition for SpaceLabelMapPropertyBean.
  */
  public static class Builder<T extends LabelMapBean> {

    private Collection<T> labelMap;

    /**
     * Returns void, so builder calls here cannot be chained.
     */
    public void addLabelMap(T mapBean) {
      if (this.labelMap == null) {
        this.labelMap = new ArrayList<>();
      }
      this.labelMap.add(mapBean);
    }

    /**
     * Gets an instance of {@link SpaceLabelMapPropertyBean} with all of
     * the attributes currently set.
     * 
     * @return The instance of SpaceLabelMapPropertyBean.
     */
    public SpaceLabelMapPropertyBean<T> build() {
      SpaceLabelMapPropertyBean<T> mappingPropertyBean = new SpaceLabelMapPropertyBean<T>(this);
      // A built bean always holds at least one mapping. The zero-arg and setter path has no such
      // check.
      if (mappingPropertyBean.labelMap == null || mappingPropertyBean.labelMap.isEmpty()) {
        throw new IllegalStateException("'labelMap' collection cannot be null or empty.");
      }
      return mappingPropertyBean;
    }
  }
}
