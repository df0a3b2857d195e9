/*
 * Maps data-binding ids and layout tags for this module. collectDependencies hands back the base
 * adapters mapper, binding variable ids are named through a fixed table, and layout tags resolve
 * through an empty map. So every getDataBinder call here returns null.
 */
package com.vallezo.android.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Nothing is ever put here, so get returns SparseIntArray's default of 0 for every index.
   */
  private static final SparseIntArray tagRequirements = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Listing the base adapters mapper as a dependency lets its ids and layouts be consulted
    // alongside this one's.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Ids 0 to 11 map to names; any other id makes SparseArray.get return null.
    return InnerBrLookup.sKeys.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int localizedIndex) {
    // The tag is always 0 here, so the check below never throws and null is returned.
    int tag = tagRequirements.get(localizedIndex);
    if (tag > 0) {
      // check if tag is present
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag, or a tag missing from the empty map, gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view,
      int localizedIndex) {
    // A null or empty array returns null before view[0] is read.
    if(view == null || view.length == 0) {
      return null;
    }
    int tag = tagRequirements.get(localizedIndex);
    if (tag > 0) {
      // check if tag is present
      if (view[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(12);

    static {
      // In data binding, id 0 (_all) stands for every property at once.
      sKeys.put(0, "_all");
      sKeys.put(1, "detailedState");
      sKeys.put(2, "disableReason");
      sKeys.put(3, "imageState");
      sKeys.put(4, "password");
      sKeys.put(5, "scanResult");
      sKeys.put(6, "security");
      sKeys.put(7, "securityMode");
      sKeys.put(8, "securityString");
      sKeys.put(9, "signalLevel");
      sKeys.put(10, "wifiConfiguration");
      sKeys.put(11, "wifiInfo");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
