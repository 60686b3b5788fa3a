/*
 * Holds paging values from a server reply; reset restores page size 20, page 1 and zero counts.
 */
package com.talrimex.skywalker.net;

/**
* 分页信息
*/
public class TPageInfo
{
	public int iRecordNum;//含有的记录数
	public int iPageSize;//每页显示多少条记录
	public int iPageIndex;//需要显示第几页
	public int iPageNum;//返回总共有多少页
	public TPageInfo()
	{
		 reset();
	}
	public void reset()
	{
		this.iRecordNum = 0;
		this.iPageSize = 20;
		this.iPageIndex = 1;
		this.iPageNum = 0;
	}
}
