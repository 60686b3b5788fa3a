/*
 * Parses a server reply held in a string into a DOM document and reads values from it by tag name.
 * Parse must succeed before the getters are used, since they all read the stored doc; only
 * GetResult checks for a missing document. GetData flattens the children of the first data element
 * into a two-level DataItem array, GetPage overrides TPageInfo defaults with pagingInfo children,
 * and GetTagValue returns the text of the first matching tag under the root. ChangeCodeToString
 * maps negative result codes to fixed messages.
 */
package com.talrimex.skywalker.net;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* 解析xml
*/
public class NetXMLParse 
{
	//------------------------------------//
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc ;
	//------------------------------------//
	//数据结构
	public class DataItem
	{
		public String key;
		public String value;
		/**
		 * Leaf items hold key and value; a top-level item holds only arrItem.
		 */
		public DataItem[] arrItem;
	}
	//------------------------------------//
	//函数
	public int Parse(String XMLContent)
	{
		int ret = 0;
		try 
		{
			// The string is encoded with the platform default charset before parsing.
			ByteArrayInputStream bis = new ByteArrayInputStream(XMLContent.getBytes());
			docFactory = DocumentBuilderFactory.newInstance();
			//不展开实体引用
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(bis);
			bis.close();
		} 
		catch (Exception e) 
		{
			// On failure doc keeps whatever the last successful Parse set, so the getters still
			// read that older reply.
			ret = -1;
		}
		return ret;
	}
	public String GetResult()
	{
		String ret = null;
		// Gives the text of the first code element, or null when there is no document, no code tag
		// or an empty one.
		Element rootElement = doc==null ? null : doc.getDocumentElement();
		if(rootElement!=null)
		{
			NodeList codeList = rootElement.getElementsByTagName("code");
			if(codeList!=null)
			{
				Node node = codeList.item(0);
				if(node!=null&&node.hasChildNodes())
				{
					ret = node.getFirstChild().getNodeValue();
				}
			}
		}
		return ret;
	}
	public DataItem[] GetData()
	{
		// Example: data holding a row with children a=1 and b=2 gives one DataItem whose arrItem
		// holds those two pairs; null when there is no data element or it is empty.
		DataItem[] ret = null;
		Element rootElement = doc.getDocumentElement();
		NodeList dataNodeList = rootElement.getElementsByTagName("data");
		if(dataNodeList.getLength()>0)
		{
			//只读取第一个data节点
			for (int i=0; i<1; i++) 
			{
				Node iNode = dataNodeList.item(i);
				if(iNode.hasChildNodes())
				{
					NodeList iList = iNode.getChildNodes();
					int iCnt = iList.getLength();
					// The size counts every child node, including whitespace text between tags;
					// such a text node has no children, so its slot keeps a DataItem with null
					// arrItem.
					ret = new DataItem[iCnt];
					for (int j=0; j<iList.getLength(); j++) 
					{
						ret[j] = new DataItem();
						Node jNode = iList.item(j);
						if(jNode.hasChildNodes())
						{
							NodeList jList = jNode.getChildNodes();
							int jCnt = jList.getLength();
							// Grandchildren with no content, such as an empty element, leave a
							// null slot here.
							ret[j].arrItem = new DataItem[jCnt];
							for (int k=0; k<jList.getLength(); k++) 
							{
								Node kNode = jList.item(k);
								if(kNode.hasChildNodes())
								{
									String key = kNode.getNodeName();
									// Only the first child is read; if it is an element rather
									// than text, its node value is null and the slot stays null.
									String value = kNode.getFirstChild().getNodeValue();
									if(key!=null&&value!=null)
									{
										ret[j].arrItem[k] = new DataItem();
										ret[j].arrItem[k].key = key;
										ret[j].arrItem[k].value = value;
									}
								}
							} 
						}
					}
				}
			}
		}
		
		return ret;
	}
	public TPageInfo GetPage()
	{
		// Starts from the defaults, so a missing tag leaves page size 20 and page index 1.
		TPageInfo ret = new TPageInfo();
		Element rootElement = doc.getDocumentElement();
		if(rootElement!=null)
		{
			NodeList pagingList = rootElement.getElementsByTagName("pagingInfo");
			if(pagingList!=null&&pagingList.getLength()>0)
			{
				Node node = pagingList.item(0);  
				if(node!=null&&node.hasChildNodes())
				{
					NodeList pageList = node.getChildNodes();
					for (int i=0; i<pageList.getLength(); i++) 
					{
						Node kNode = pageList.item(i);
						if(kNode!=null&&kNode.hasChildNodes())
						{
							// Names match case-insensitively; a non-numeric value makes parseInt
							// throw NumberFormatException out of GetPage.
							if(kNode.getNodeName().equalsIgnoreCase("recordnum"))
							{
								ret.iRecordNum = Integer.parseInt(kNode.getFirstChild().getNodeValue());
							}
							if(kNode.getNodeName().equalsIgnoreCase("pagesize"))
							{
								ret.iPageSize = Integer.parseInt(kNode.getFirstChild().getNodeValue());
							}
							if(kNode.getNodeName().equalsIgnoreCase("pageindex"))
							{
								ret.iPageIndex = Integer.parseInt(kNode.getFirstChild().getNodeValue());
							}
							if(kNode.getNodeName().equalsIgnoreCase("pagenum"))
							{
								ret.iPageNum = Integer.parseInt(kNode.getFirstChild().getNodeValue());
							}
						}
					}
				}
			}
		}
		return ret;
	}
	public String GetTagValue(String aTagName)
	{
		// Searches all descendants, so the first matching tag in document order wins; null when
		// absent or empty.
		String ret = null;
		Element rootElement = doc.getDocumentElement();
		if(rootElement!=null)
		{
			NodeList tagList = rootElement.getElementsByTagName(aTagName);
			if(tagList!=null&&tagList.getLength()>0)
			{
				Node node = tagList.item(0);
				if(node.hasChildNodes())
				{
					ret = node.getFirstChild().getNodeValue();
				}
			}
		}
		return ret;
	}
	//将错误代码转换成文字
	public static String ChangeCodeToString(int aCode)
	{
		String ret;
		// Codes -1 to -8 map to fixed messages; anything else, including 0 and positive values,
		// gets the unknown-error text.
		switch(aCode)
		{
		case -1:
			ret = "参数传递异常.";
			break;
		case -2:
			ret = "数据库操作异常.";
			break;
		case -3:
			ret = "账号不存在。";
			break;
		case -4:
			ret = "密码错误.";
			break;
		case -5:
			ret = "账号已存在.";
			break;
		case -6:
			ret = "注册异常.";
			break;
		case -7:
			ret = "用户不存在或密码错误.";
			break;
		case -8:
			ret = "请稍候重试";
			break;
		default:
			ret = "未知错误.";
			break;
		} 
		return ret;
	}
}
