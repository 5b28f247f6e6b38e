package pl.alnedex.mobile2.model;

/**
 * One account card of the home screen: the account with this month's income and expense, and
 * the angles of their circle charts (0-360).
 */
public class BillItem {

    private MedicalRecord account;
    private String income = "";
    private String expense = "";
    private int incomeAngle;
    private int expenseAngle;
    private String fromDay = "";
    private String fromMonth = "";

    public BillItem() {}

    public MedicalRecord getAccount() {
        return account;
    }

    public void setAccount(MedicalRecord account) {
        this.account = account;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getExpense() {
        return expense;
    }

    public void setExpense(String expense) {
        this.expense = expense;
    }

    public int getIncomeAngle() {
        return incomeAngle;
    }

    public void setIncomeAngle(int incomeAngle) {
        this.incomeAngle = incomeAngle;
    }

    public int getExpenseAngle() {
        return expenseAngle;
    }

    public void setExpenseAngle(int expenseAngle) {
        this.expenseAngle = expenseAngle;
    }

    public String getFromDay() {
        return fromDay;
    }

    public void setFromDay(String fromDay) {
        this.fromDay = fromDay;
    }

    public String getFromMonth() {
        return fromMonth;
    }

    public void setFromMonth(String fromMonth) {
        this.fromMonth = fromMonth;
    }
}
