package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);
	
	@Override
	public HashMap<String,Object>  getItemPath(String itemId){
	  
		try
		{
			
			long beforeExecutionTime = System.currentTimeMillis();
			List<String> itemIdForPath=new ArrayList<String>();
		    List<DBObject> rawItems = getSingleItemById(itemId); 
		    DBObject rawItem = rawItems.get(0);
		    // When the item has an originItemId, the history is read for that origin item instead
		    // of the given id.
		    if (rawItem.get("originItemId")!=null) {
		    	String originItem=String.valueOf(rawItem.get("originItemId"));
		    	itemIdForPath.add(originItem);
		    }else {
		        itemIdForPath.add(itemId);
		    }
		   long startTime = System.currentTimeMillis();
		   List<DBObject> itemCompleatPathHistory=getItemCompleatHistory(itemIdForPath);
		   long endTime = System.currentTimeMillis();
		 
		    HashMap<String,Object> itemPathCompleatLog =new HashMap<String,Object>();
		 for(DBObject spillOverItem : itemCompleatPathHistory)
		 {
			
			 // Webhook records whose changes equal the literal "{}" add no entry.
			 if("WEBHOOK".equals(spillOverItem.get("activitySource")) && "{}".equals(spillOverItem.get("changes"))) {
			
				// webhook entries without changes are skipped
			 }else {
			
				 // "ItemPath" is created only when the first entry is kept. If every record is
				 // skipped or the history is empty, the returned map has no keys.
				 if(itemPathCompleatLog.get("ItemPath")==null) {
					 
					 itemPathCompleatLog.put("ItemPath",new ArrayList());
				 }
				
				 Map<String,Object> itemDataFromLog = (Map<String, Object>) spillOverItem.get("detail");
				 List<Map<String,Object>> itemTeamContainerFromLogList = (List<Map<String, Object>>) itemDataFromLog.get("teamContainers");
				 Map<String,Object> itemStatus = (Map<String, Object>) itemDataFromLog.get("status");
				 ArrayList<Object>sprintsListOfAnItem=new ArrayList<Object>();
				 ArrayList<Object>teamListOfAnItem=new ArrayList<Object>();
				 HashMap<String,Object> checkDuplicateTeam=new HashMap<String,Object>();
				 
				 // Records without teamContainers become backlog entries in the else branch below.
				 if (itemTeamContainerFromLogList!=null) {
				
					 Map<String,Object> itemSessionBoardState = (Map<String, Object>) itemDataFromLog.get("sessionBoardState");
					
					 for(int i=0; i<itemTeamContainerFromLogList.size(); i++)
					 {
						 HashMap<String,Object> itemTeamContainerFromLogMap =(HashMap)itemTeamContainerFromLogList.get(i);
					    
					      HashMap<String,Object>itemTeamFromLog=(HashMap)itemTeamContainerFromLogMap.get("team");			      
					      HashMap<String,Object>itemContainerFromLog=(HashMap) itemTeamContainerFromLogMap.get("container");
					 
					     // A team is listed once per record. Containers are not deduplicated, so
					     // two containers of one team give two sprint entries.
					     if( checkDuplicateTeam.get(itemTeamFromLog.get("id"))==null) {
					    	 
							 checkDuplicateTeam.put(String.valueOf(itemTeamFromLog.get("id")), itemTeamFromLog.get("id"));
						      HashMap<String,Object>itemNewTeamForSpillOver=new HashMap<String,Object>();
						      itemNewTeamForSpillOver.put("teamId", itemTeamFromLog.get("id"));
						      itemNewTeamForSpillOver.put("teamTitle", itemTeamFromLog.get("title"));
						      itemNewTeamForSpillOver.put("teamLabels", itemTeamFromLog.get("label"));
						      itemNewTeamForSpillOver.put("teamColor", itemTeamFromLog.get("color"));
						      teamListOfAnItem.add(itemNewTeamForSpillOver);
						}
					     
					     
					       HashMap<String,Object>itemNewSprintForSpillOver=new HashMap<String,Object>();
						   itemNewSprintForSpillOver.put("container", itemContainerFromLog.get("title"));
						   itemNewSprintForSpillOver.put("containerLabel", itemContainerFromLog.get("label"));
						   itemNewSprintForSpillOver.put("containerId", itemContainerFromLog.get("id"));
						   sprintsListOfAnItem.add(itemNewSprintForSpillOver);
						
		
					 }
			
					 HashMap<String,Object>itemLogHistory=new HashMap<String,Object>();
					 
					 Date date=(Date)spillOverItem.get("eventTime");
					    if(date!=null) {
							 // SimpleDateFormat uses the default locale for the month
							 // abbreviation.
							 DateFormat df = new SimpleDateFormat("MMM/dd/yyyy");
							 itemLogHistory.put("updateTime", df.format(date));
						    }
						  else {
							  itemLogHistory.put("updateTime", "N/A");
						  }
					 
					if(spillOverItem.get("activityBy")!=null)
					{
					     itemLogHistory.put("activityBy",spillOverItem.get("activityBy"));
					}
					else
					{
					     itemLogHistory.put("activityBy","NA");
					}
					
					// A record whose detail has no type throws here, and the whole call returns
					// null.
					if(itemDataFromLog.get("type").equals("UserStory"))
					{
						if(itemDataFromLog.get("storyPoints")!=null)
						{
						 itemLogHistory.put("storyPoints", itemDataFromLog.get("storyPoints"));
						}
					}
						
					// The stored lists are clones, so the clear calls below do not empty what was
					// put into this entry.
					itemLogHistory.put("sprints", sprintsListOfAnItem.clone());
					itemLogHistory.put("teams", teamListOfAnItem.clone());
					itemLogHistory.put("state", itemSessionBoardState.get("title"));
  
					  if(PropertyValidator.isValid(itemStatus)) {
						
					  itemLogHistory.put("category",itemStatus.get("category"));
					  itemLogHistory.put("status",itemStatus.get("title"));
					  itemLogHistory.put("statusColor", itemStatus.get("color"));
							
					 }
	
					  
					     ArrayList<Object> getSpillOvreHistoryArray=( ArrayList<Object>) itemPathCompleatLog.get("ItemPath");
					     getSpillOvreHistoryArray.add(itemLogHistory);
			   
					     sprintsListOfAnItem.clear();
					     teamListOfAnItem.clear();
		  
				 }
				 else {
					 
				   
					 HashMap<String,Object>itemLogHistory=new HashMap<String,Object>();
					 Date date=(Date)spillOverItem.get("eventTime");
					    if(date!=null) {
							 DateFormat df = new SimpleDateFormat("MMM/dd/yyyy");
							 itemLogHistory.put("updateTime", df.format(date));
						 }
						  else {
							  itemLogHistory.put("updateTime", "N/A");
						  }
					    
					    if(spillOverItem.get("activityBy")!=null)
					     {
					            itemLogHistory.put("activityBy",spillOverItem.get("activityBy"));
					    }
					     else
					    {
					         itemLogHistory.put("activityBy","NA");
					    }
						itemLogHistory.put("BackLog", "BackLog");
						  if(PropertyValidator.isValid(itemStatus)) {
							
							  itemLogHistory.put("category",itemStatus.get("category"));
							  itemLogHistory.put("status",itemStatus.get("title"));
							  // Backlog entries always carry this fixed status color, whatever the
							  // status itself holds.
							  itemLogHistory.put("statusColor", "#F0C31F");
							     }
						   itemLogHistory.put("state", "Not Planned");
							  
						    ArrayList<Object> getSpillOvreHistoryArray=( ArrayList<Object>) itemPathCompleatLog.get("ItemPath");
						    getSpillOvreHistoryArray.add(itemLogHistory);  
				 }
				
			   	
			    
			 }
		
			}
		
	   long afterExecutionTime = System.currentTimeMillis();
	  
		return itemPathCompleatLog;
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));		
				
			return null;
		}
		
	}
	
	
	/**
	 * Returns "rawItems" for sessionBoards[0] and "previousStateItems" for sessionBoards[1]; the
	 * latter stays null when prevState is null. On any exception it returns an empty map with
	 * neither key.
	 */
	private HashMap<String,Object> featchDataOnTheBaseOfUserSelectedCartType(HashMap<String,Object> functionParametersForFetchDataOnCartType) 
	{
		try 
		{
			ArrayList<SessionBoard> sessionBoards=( ArrayList<SessionBoard>)functionParametersForFetchDataOnCartType.get("sessionBoards");
			ArrayList<Object> requestStr=( ArrayList<Object>)functionParametersForFetchDataOnCartType.get("requestStr");
		    State prevState=( State)functionParametersForFetchDataOnCartType.get("prevState");
		    String tenant=(String)functionParametersForFetchDataOnCartType.get("tenant");
		   
		 
		    
		      List<DBObject> previousStateItems=null;
		   
			  List<DBObject>rawItems=null;
			
			   ArrayList<ObjectId>cartTypeIds=new ArrayList<ObjectId>();
				    
			   boolean isFearureCartTypeSelected=false;
			    // Every id other than "-100" must parse as an ObjectId, or the method falls into
			    // the catch.
			    for(int i=0;i<requestStr.size();i++)
			    {
			    
			    	  HashMap<String,String> tempCartType=(HashMap<String,String>)requestStr.get(i);
				      String cartTypeId=tempCartType.get("id");
				      
				      // the id -100 stands for the feature cart type
				      if(!cartTypeId.equals(String.valueOf(-100))) 
				      {
				    	  cartTypeIds.add(new ObjectId(cartTypeId)); 
				      }
				      else if(cartTypeId.equals(String.valueOf(-100)))
				      {
				    	  isFearureCartTypeSelected=true;
				      }
				      
			    }
			    
			    
			    List<DBObject>issueTypes=new ArrayList<DBObject>();
			    // Selecting the feature cart type also adds the ids of the issue types returned
			    // for the tenant.
			    if(isFearureCartTypeSelected==true)
			    {
			      issueTypes=getIssueTypeOfBoardWhichIsArchive(tenant);
			      for(int i=0;i<issueTypes.size();i++)
				    {
				      HashMap<String,String> tempCartType=(HashMap<String,String>)issueTypes.get(i);						   
				      cartTypeIds.add(new ObjectId(String.valueOf(tempCartType.get("_id")))); 		      
				    }
			    }
				
			
			
			    // With no session boards rawItems stays null, and the size call below throws, so
			    // the result is the empty map. A non-null prevState needs at least two boards.
			    if(sessionBoards.size()>0)
				 {
				   rawItems=getPiReportItemsBySelectedCartTypes(sessionBoards.get(0),cartTypeIds,isFearureCartTypeSelected,tenant);
				
				   if(prevState!=null)
				   {
					   previousStateItems=getPiReportItemsBySelectedCartTypes(sessionBoards.get(1),cartTypeIds,isFearureCartTypeSelected,tenant);
				    } 
				   
				      
				}
			    
				
				 ArrayList<ObjectId> storyIdsOfCurrentState=new ArrayList<ObjectId>();
				 ArrayList<ObjectId> storyIdsOfPreviousState=new ArrayList<ObjectId>();
				  
				
				 int maxSizeOfFeaturesForGettingStoryIdsLoop=0;
				 maxSizeOfFeaturesForGettingStoryIdsLoop=rawItems.size();
				
				   if(previousStateItems!=null) 
				   {
					   if(rawItems.size()<previousStateItems.size())
					   {
						   maxSizeOfFeaturesForGettingStoryIdsLoop=previousStateItems.size();
					   }
				    }
				   
				   
				   // A single loop runs to the longer list and collects ids from both. For
				   // example, with 3 current and 5 previous items it runs 5 times, and the current
				   // list is skipped at indexes 3 and 4.
				   for(int i=0; i<maxSizeOfFeaturesForGettingStoryIdsLoop; i++)
				   {
					  
					   if(rawItems.size()>i)
					   {
						   DBObject rawItem=rawItems.get(i);
						   storyIdsOfCurrentState.add(new ObjectId(String.valueOf(rawItem.get("_id"))));
					    }
					   if(previousStateItems!=null) 
					    {
						   if(previousStateItems.size()>i)
						    {
							   DBObject previousStaterawItem=previousStateItems.get(i);	 
							   storyIdsOfPreviousState.add(new ObjectId(String.valueOf(previousStaterawItem.get("_id"))));
						    }     
						}
			   
			    }
				
			
				List<DBObject>previousStateItemsStories=null;
				List<DBObject>rawItemsStories=null;        
				
				 if(sessionBoards.size()>0)
				 {

				  rawItemsStories=getPiReportStoriesOfSelectedCartTypes(sessionBoards.get(0),storyIdsOfCurrentState);
						 
				   if(prevState!=null)
				   {
					   previousStateItemsStories=getPiReportStoriesOfSelectedCartTypes(sessionBoards.get(1),storyIdsOfPreviousState);
				    }
					   	       
				}
			   
			    
				int maxSizeOfStoriesToAddInFeaturesList=0;
				  maxSizeOfStoriesToAddInFeaturesList=rawItemsStories.size();
				 
				   if(previousStateItemsStories!=null)
				   {
					   if(rawItemsStories.size()<previousStateItemsStories.size())
					   {
						   maxSizeOfStoriesToAddInFeaturesList=previousStateItemsStories.size();
						   
					   }
				   }
				  
				    // Stories are appended in place to rawItems and previousStateItems, so both
				    // lists must be mutable.
				    for(int i=0; i<maxSizeOfStoriesToAddInFeaturesList; i++)
					  {
						  
						   if(rawItemsStories.size()>i)
						   {
							   rawItems.add(rawItemsStories.get(i));
						    }
						   if(previousStateItemsStories!=null) 
						    {
							   if(previousStateItemsStories.size()>i)
							    {
								   previousStateItems.add(previousStateItemsStories.get(i));
							       
							    }     
						    }
						   
				   
				    }   
				 
	
				    HashMap<String,Object> rawItemsOfBothState =new HashMap<String,Object>();
				    rawItemsOfBothState.put("rawItems", rawItems);
				    rawItemsOfBothState.put("previousStateItems", previousStateItems);
				    return rawItemsOfBothState;
		    
					 			       
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));	
			HashMap<String,Object> rawItemsOfBothState =new HashMap<String,Object>();
			return rawItemsOfBothState;
			
		}
	            
		 			       
	}
}
