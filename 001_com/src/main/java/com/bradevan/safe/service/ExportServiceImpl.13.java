package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {
    @Autowired
    private ItemRepository itemRepository;
    private static final DecimalFormat decfor = new DecimalFormat("0.00");

    public int exportSingleCapacity(SessionBoard sessionBoard, List<PiTeamCapacity> teamsCapacity, PiTeamCapacity teamCapacity, String type, String teamId,
                                    HSSFSheet wSheet, int index, List<Team> teamList, List<String> filteredColumns,
                                    HSSFCellStyle globalCellStyle) throws Exception {
        // Only "UserStory" items of this board are loaded, once. Every per-user, per-team and
        // per-sprint figure below filters this one list in memory.
        List<Item> boardItems = itemRepository.findBySessionBoardsInAndType(Collections.singletonList(sessionBoard), "UserStory");
        // With a usable teamId this writes one row per user plus a team total row. With type
        // "team" and no usable teamId it writes one row per listed team plus a grand total row.
        // Any other type writes nothing and returns index unchanged.
        if (type.equals("team") && PropertyValidator.isValid(teamId)) {
            for (PiUserCapacity userCapacity : teamCapacity.getUsersCapacity()) {
                ArrayList<String> rowData = new ArrayList<>();
                HSSFRow wRows = wSheet.createRow(index);
                rowData.add(userCapacity.getUser().getFullName());
                for (PiContainerCapacity containerCapacity : userCapacity.getContainersCapacity()) {
                    Double assignedUserCapacityByTeam = assignedUserItemsCapacityBySprint(
                            teamCapacity.getTeam(), userCapacity.getUser(), containerCapacity.getContainerId(), boardItems);
                    Double doneUserCapacityBySprint = doneUserItemsCapacityBySprint(
                            teamCapacity.getTeam(), userCapacity.getUser(), containerCapacity.getContainerId(), boardItems);
                    // The capacity is rounded to two decimals by formatting and reparsing, then
                    // cut to an int. For example, 7.996 becomes "8.00", then 8, while 7.5 becomes
                    // 7. The round trip needs a default locale whose decimal separator is a
                    // period, because Double.parseDouble accepts only that.
                    double userCapacityBySprint = Double.parseDouble(decfor.format(containerCapacity.getCapacity()));
                    // The cell text is "capacity | assigned (done)", e.g. "8 | 5 (3)". intValue
                    // drops fractions instead of rounding.
                    String dataValue = (int) userCapacityBySprint + " | " + assignedUserCapacityByTeam.intValue() + " (" + doneUserCapacityBySprint.intValue() + ")";
                    rowData.add(dataValue);
                }
                Double assignedUserCapacity = assignedUserItemsCapacity(teamCapacity.getTeam(), userCapacity.getUser(), boardItems);
                Double doneUserCapacity = doneUserItemsCapacity(teamCapacity.getTeam(), userCapacity.getUser(), boardItems);
                Double totalUserCapacity = sumOfUserCapacity(userCapacity);
                String dataValue = totalUserCapacity.intValue() + " | " + assignedUserCapacity.intValue() + " (" + doneUserCapacity.intValue() + ")";
                rowData.add(dataValue);

                // cellNum ends on the last capacity column, which is rowData.size() - 1, so the
                // optional columns start right after the total.
                int cellNum=0;
                for (int j = 0; j < rowData.size(); j++) {
                    cellNum=j;
                    HSSFCell cell = wRows.createCell((short) j);
                    // The same style object is shared by every cell in the sheet. Setting borders
                    // here changes it for all cells that use it, not just this one.
                    globalCellStyle.setBorderBottom(BorderStyle.THIN);
                    globalCellStyle.setBorderTop(BorderStyle.THIN);
                    globalCellStyle.setBorderRight(BorderStyle.THIN);
                    globalCellStyle.setBorderLeft(BorderStyle.THIN);
                    cell.setCellStyle(globalCellStyle);
                    cell.setCellValue(rowData.get(j));
                }
                String userRole = "";
                String userLocation = "";
                // Optional columns are appended after the capacity cells
                for (String allowedFilters: filteredColumns
                ) {
                    // A Role cell is written only when the user has a system role. Otherwise no
                    // cell is created and any Location cell moves one column left. Optional
                    // columns follow the order of filteredColumns.
                    if (allowedFilters.equals("Role") && userCapacity.getSystemRole() != null) {
                            userRole = userCapacity.getSystemRole().getTitle();
                            cellNum=cellNum+1;
                            HSSFCell cell = wRows.createCell((short)cellNum);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(userRole);

                    }
                    if(allowedFilters.equals("Location") && userCapacity.getSite() != null){
                            userLocation = userCapacity.getSite().getCity();
                            cellNum=cellNum+1;
                            HSSFCell cell = wRows.createCell((short)cellNum);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(userLocation);
                        }

                }
                // index moves past each user row. The team total row below is written at the
                // current index without advancing it, so the returned index is that total row, not
                // the next free row.
                index++;
            }

            HSSFRow wRows = wSheet.createRow(index);
            ArrayList<String> rowData = new ArrayList<>();
            rowData.add("Team Capacity");
            // Position i in the board's containers is also used to index every user's
            // containersCapacity in sumOfSprintCapacity. Each user's list must be in the same
            // order and at least as long, or get(i) throws.
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                Double assignedTeamCapacityBySprint = assignedTeamItemsCapacityBySprint(teamCapacity.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                Double doneTeamCapacityBySprint = doneTeamItemsCapacityBySprint(teamCapacity.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                Double totalTeamCapacityBySprint = sumOfSprintCapacity(teamCapacity, null, i);
                String dataValue = totalTeamCapacityBySprint.intValue() + " | " + assignedTeamCapacityBySprint.intValue() + " (" + doneTeamCapacityBySprint.intValue() + ")";
                rowData.add(dataValue);

            }
            Double assignedTeamCapacity = assignedTeamItemsCapacity(teamCapacity.getTeam(), boardItems);
            Double doneTeamCapacity = doneTeamItemsCapacity(teamCapacity.getTeam(), boardItems);
            Double totalTeamCapacity = sumOfTeamCapacity(teamCapacity);
            String dataValue = totalTeamCapacity.intValue() + " | " + assignedTeamCapacity.intValue() + " (" + doneTeamCapacity.intValue() + ")";
            rowData.add(dataValue);

            for (int j = 0; j < rowData.size(); j++) {
                HSSFCell cell = wRows.createCell((short) j);
                globalCellStyle.setBorderBottom(BorderStyle.THIN);
                globalCellStyle.setBorderTop(BorderStyle.THIN);
                globalCellStyle.setBorderRight(BorderStyle.THIN);
                globalCellStyle.setBorderLeft(BorderStyle.THIN);
                cell.setCellStyle(globalCellStyle);
                cell.setCellValue(rowData.get(j));
            }

        } else if (type.equals("team") && !PropertyValidator.isValid(teamId)) {
            for (PiTeamCapacity tc : teamsCapacity) {
                // Teams are matched by title. A team with no same-titled entry in teamList gets no
                // row, and a title listed twice produces two rows.
                for (int count = 0; count < teamList.size(); count++) {
                    if (tc.getTeam().getTitle().equals(teamList.get(count).getTitle())) {
                        ArrayList<String> rowData = new ArrayList<>();
                        HSSFRow wRows = wSheet.createRow(index);
                        rowData.add(tc.getTeam().getTitle());
                        for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                            Double assginedTeamCapacityBySprint = assignedTeamItemsCapacityBySprint(tc.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                            Double doneTeamCapacityBySprint = doneTeamItemsCapacityBySprint(tc.getTeam(), sessionBoard.getContainers().get(i), boardItems);
                            Double totalTeamCapacityBySprint = sumOfSprintCapacity(tc, null, i);
                            String dataValue = totalTeamCapacityBySprint.intValue() + " | " + assginedTeamCapacityBySprint.intValue() + " (" + doneTeamCapacityBySprint.intValue() + ")";
                            rowData.add(dataValue);

                        }
                        Double assignedTeamCapcity = assignedTeamItemsCapacity(tc.getTeam(), boardItems);
                        Double doneTeamCapacity = doneTeamItemsCapacity(tc.getTeam(), boardItems);
                        Double totalTeamCapacity = sumOfTeamCapacity(tc);
                        String dataValue = totalTeamCapacity.intValue() + " | " + assignedTeamCapcity.intValue() + " (" + doneTeamCapacity.intValue() + ")";
                        rowData.add(dataValue);

                        for (int j = 0; j < rowData.size(); j++) {
                            HSSFCell cell = wRows.createCell((short) j);
                            globalCellStyle.setBorderBottom(BorderStyle.THIN);
                            globalCellStyle.setBorderTop(BorderStyle.THIN);
                            globalCellStyle.setBorderRight(BorderStyle.THIN);
                            globalCellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellStyle(globalCellStyle);
                            cell.setCellValue(rowData.get(j));
                        }
                        index++;
                    }

                }

            }
            HSSFRow wRows = wSheet.createRow(index);
            ArrayList<String> rowData = new ArrayList<>();
            // The grand total row has an empty label cell.
            rowData.add("");
            // Selection here is by id. Only the capacity totals use these selected teams; the
            // assigned and done totals below are taken over every entry of teamsCapacity.
            List<PiTeamCapacity> selectedTeamCapacity = new ArrayList<>();
            for (Team selectedTeam : teamList) {
                for (PiTeamCapacity tc : teamsCapacity) {
                    if (selectedTeam.getId().equals(tc.getTeam().getId())) {
                        selectedTeamCapacity.add(tc);
                    }
                }
            }
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                Double assignedSprintCapacity = assignedItemsCapacityBySprint(teamsCapacity, sessionBoard.getContainers().get(i), boardItems);
                Double doneSprintItemsCapacity = doneItemsCapacityBySprint(teamsCapacity, sessionBoard.getContainers().get(i), boardItems);
                Double allSprintItemsCapacity = sumOfSprintCapacity(null, selectedTeamCapacity, i);
                String dataValue = allSprintItemsCapacity .intValue()+ " | " + assignedSprintCapacity.intValue() + " (" + doneSprintItemsCapacity.intValue() + ")";
                rowData.add(dataValue);

            }
            Double assignedCapacity = assignedItemsCapacity(teamsCapacity, boardItems);
            Double allDoneItemsCapacity = doneItemsCapacity(teamsCapacity, boardItems);
            Double allItemsCapacity = sumOfAllUserCapacityOfAllTeams(selectedTeamCapacity);
            String dataValue = allItemsCapacity.intValue() + " | " + assignedCapacity.intValue() + " (" + allDoneItemsCapacity.intValue() + ")";
            rowData.add(dataValue);

            for (int j = 0; j < rowData.size(); j++) {
                HSSFCell cell = wRows.createCell((short) j);
                globalCellStyle.setBorderBottom(BorderStyle.THIN);
                globalCellStyle.setBorderTop(BorderStyle.THIN);
                globalCellStyle.setBorderRight(BorderStyle.THIN);
                globalCellStyle.setBorderLeft(BorderStyle.THIN);
                cell.setCellStyle(globalCellStyle);
                cell.setCellValue(rowData.get(j));
            }

        }
        return index;
    }

    /**
     * Items are collected per team, so an item linked to several teams is counted once for each of
     * them.
     */
    private List<Item> doneItems(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterDoneItemsByTeam(tc.getTeam(), items).stream())
                .collect(Collectors.toList());
    }

    private List<Item> assignedItems(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterAssignedItemsByTeam(tc.getTeam(), items).stream())
                .collect(Collectors.toList());
    }

    private Double assignedItemsCapacity(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedItems(teamCapacities, items));
    }

    private Double doneItemsCapacity(List<PiTeamCapacity> teamCapacities, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneItems(teamCapacities, items));
    }

    private List<Item> doneItemsBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterDoneItemsByTeamAndSprint(tc.getTeam(), sprint.getId(), items).stream())
                .collect(Collectors.toList());
    }

    private List<Item> assignedItemsBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return teamCapacities.stream()
                .flatMap(tc -> filterAssignedItemsByTeamAndSprint(tc.getTeam(), sprint.getId(), items).stream())
                .collect(Collectors.toList());
    }

    private Double assignedItemsCapacityBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedItemsBySprint(teamCapacities, sprint, items));
    }

    private Double doneItemsCapacityBySprint(List<PiTeamCapacity> teamCapacities, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneItemsBySprint(teamCapacities, sprint, items));
    }

    private List<Item> doneTeamItems(Team team, List<Item> items) throws Exception {
        return filterDoneItemsByTeam(team, items);
    }

    private List<Item> assignedTeamItems(Team team, List<Item> items) throws Exception {
        return filterAssignedItemsByTeam(team, items);

    }

    private Double assignedTeamItemsCapacity(Team team, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedTeamItems(team, items));
    }

    private Double doneTeamItemsCapacity(Team team, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneTeamItems(team, items));
    }

    private List<Item> doneTeamItemsBySprint(Team team, String sprint, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndSprint(team, sprint, items);

    }

    private Double doneTeamItemsCapacityBySprint(Team team, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneTeamItemsBySprint(team, sprint.getId(), items));
    }

    private List<Item> assignedTeamItemsBySprint(Team team, String sprint, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndSprint(team, sprint, items);
    }

    private Double assignedTeamItemsCapacityBySprint(Team team, Container sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedTeamItemsBySprint(team, sprint.getId(), items));
    }


    private List<Item> doneUserItems(Team team, User user, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndUser(team, user, items);
    }

    private Double doneUserItemsCapacity(Team team, User user, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneUserItems(team, user, items));
    }

    private List<Item> assignedUserItems(Team team, User user, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndUser(team, user, items);
    }

    private Double assignedUserItemsCapacity(Team team, User user, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedUserItems(team, user, items));
    }

    private List<Item> doneUserItemsBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return filterDoneItemsByTeamSprintAndUser(team, user, sprint, items);
    }

    private List<Item> assignedUserItemsBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamSprintAndUser(team, user, sprint, items);
    }

    private Double assignedUserItemsCapacityBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(assignedUserItemsBySprint(team, user, sprint, items));
    }

    private Double doneUserItemsCapacityBySprint(Team team, User user, String sprint, List<Item> items) throws Exception {
        return calculateTotalStoryPoints(doneUserItemsBySprint(team, user, sprint, items));
    }

    /**
     * An item counts as done only when its status category is exactly "Done" and one of its team
     * links points to this team's id. getStatus() must not be null.
     */
    private List<Item> filterDoneItemsByTeam(Team team, List<Item> items) {
        return items.stream()
                .filter(item -> "Done".equals(item.getStatus().getCategory())
                        && PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> tc.getTeam().getId().equals(team.getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterAssignedItemsByTeamAndUser(Team team, User user, List<Item> items) throws Exception {
        return filterAssignedItemsByTeam(team, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }


    /**
     * The team and the sprint are checked on separate links. An item qualifies if any link has the
     * team and any link, possibly a different one, has the sprint.
     */
    private List<Item> filterDoneItemsByTeamAndSprint(Team team, String sprintId, List<Item> items) {
        return filterDoneItemsByTeam(team, items).stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> sprintId.equals(tc.getContainer().getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterDoneItemsByTeamAndUser(Team team, User user, List<Item> items) throws Exception {
        return filterDoneItemsByTeam(team, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }

    private List<Item> filterDoneItemsByTeamSprintAndUser(Team team, User user, String sprintId, List<Item> items) throws Exception {
        return filterDoneItemsByTeamAndSprint(team, sprintId, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());

    }


    /**
     * Here "assigned" means linked to the team, whatever the status. Done items are therefore a
     * subset of assigned items.
     */
    private List<Item> filterAssignedItemsByTeam(Team team, List<Item> items) {
        return items.stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> tc.getTeam().getId().equals(team.getId())))
                .collect(Collectors.toList());
    }

    private List<Item> filterAssignedItemsByTeamAndSprint(Team team, String sprintId, List<Item> items) {
        return filterAssignedItemsByTeam(team, items).stream()
                .filter(item -> PropertyValidator.isValid(item.getTeamContainers())
                        && item.getTeamContainers().stream()
                        .anyMatch(tc -> sprintId.equals(tc.getContainer().getId())))
                .collect(Collectors.toList());
    }


    private List<Item> filterAssignedItemsByTeamSprintAndUser(Team team, User user, String sprintId, List<Item> items) throws Exception {
        return filterAssignedItemsByTeamAndSprint(team, sprintId, items).stream()
                .filter(item -> isAssignedToUser(item, user))
                .collect(Collectors.toList());
    }

    /**
     * A null story point value counts as 0, and an empty list gives 0.0.
     */
    private Double calculateTotalStoryPoints(List<Item> items) throws Exception {
        return items.stream()
                .mapToDouble(item -> item.getStoryPoints() != null ? item.getStoryPoints().doubleValue() : 0.0)
                .sum();
    }

    /**
     * Matching is by display name, not by user id. Trimmed, non-blank first and last names are
     * joined with one space and compared case-insensitively, either with the Jira "assignee" field
     * or with the TFS "AssignedTo" field. For example, first " Ann " and last null give "ann".
     */
    private boolean isAssignedToUser(Item item, User user) {
        String fullName = Stream.of(user.getFirstName(), user.getLastName())
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.joining(" "));

        // A user with no usable name part never matches. This keeps an empty name from equalling
        // an empty assignee.
        if (fullName.isEmpty()) {
            return false;
        }

        // toLowerCase uses the default locale, which can change how some letters compare.
        String normalizedFullName = fullName.toLowerCase();

        // Jira assignee check
        if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
            String assignee = item.getJiraFieldTextByKey().get("assignee");
            if (assignee != null && normalizedFullName.equals(assignee.toLowerCase())) {
                return true;
            }
        }

        // TFS assigned to check
        if (PropertyValidator.isValid(item.getTfsFieldByKey())) {
            String assignedTo = item.getTfsFieldByKey().get("AssignedTo");
            if (assignedTo != null && normalizedFullName.equals(assignedTo.toLowerCase())) {
                return true;
            }
        }

        return false;
    }


    /**
     * If teamCapacity is present, only its users are summed; otherwise teamsCapacity must be
     * non-null and all its teams are summed. Each capacity passes through floatValue and the
     * running sum is rounded to two decimals after every addition. For example, 0.1f widens to
     * about 0.10000000149, and the rounding brings it back to 0.1.
     */
    Double sumOfSprintCapacity(PiTeamCapacity teamCapacity, List<PiTeamCapacity> teamsCapacity, int sprintIndex) {
        Double sum = Double.valueOf(0);
        if (PropertyValidator.isValid(teamCapacity)) {
            for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
                sum = sum + uc.getContainersCapacity().get(sprintIndex).getCapacity().floatValue();
                sum = Double.parseDouble(decfor.format(sum));
            }
        } else {
            for (PiTeamCapacity tc : teamsCapacity) {
                for (PiUserCapacity uc : tc.getUsersCapacity()) {
                    sum = sum + uc.getContainersCapacity().get(sprintIndex).getCapacity().floatValue();
                    sum = Double.parseDouble(decfor.format(sum));
                }
            }
        }

        return sum;
    }
    /**
     * Sums one user's capacity over all of their containers, rounding to two decimals after each
     * step. An empty list gives 0.0.
     */
    Double sumOfUserCapacity(PiUserCapacity uc) {
        Double sum = Double.valueOf(0);
        for (PiContainerCapacity cc : uc.getContainersCapacity()) {

            sum = sum + cc.getCapacity().floatValue();
            sum = Double.parseDouble(decfor.format(sum));
        }
        return sum;
    }
    /**
     * Adds each user's already rounded total, then rounds again, so the result always has at most
     * two decimals.
     */
    Double sumOfAllUserCapacity(PiTeamCapacity teamCapacity) {
        double sum = 0;
        for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
            sum += sumOfUserCapacity(uc);
            sum = Double.parseDouble(decfor.format(sum));
        }
        return sum;
    }

    /**
     * The result is the capacity of the teams passed in, and 0.0 when the list is empty.
     */
    Double sumOfAllUserCapacityOfAllTeams(List<PiTeamCapacity> teamsCapacity) {
        Double sum = Double.valueOf(0);
        for (PiTeamCapacity teamCapacity : teamsCapacity) {
            sum = sum + sumOfAllUserCapacity(teamCapacity);
            sum = Double.parseDouble(decfor.format(sum));
        }
        return sum;
    }
}
