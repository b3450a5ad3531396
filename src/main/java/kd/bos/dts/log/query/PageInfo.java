/*
 * Holds one page of results: the list is fixed when built, while total, page and size are filled
 * by setters afterwards and stay zero until set.
 */
package kd.bos.dts.log.query;

import java.util.List;

/**
 * 分页结果：本页的列表、总数、页（起始位置）和大小
 */
public class PageInfo<T> {

  private final List<T> list;

  private long total;

  private int page;

  private int size;

  public PageInfo(List<T> list) {
    this.list = list;
  }

  public List<T> getList() {
    return list;
  }

  public long getTotal() {
    return total;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public int getPage() {
    return page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }
}
