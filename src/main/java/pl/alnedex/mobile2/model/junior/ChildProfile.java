package pl.alnedex.mobile2.model.junior;

/**
 * The data of a child being added to the Junior service: personal data, identity document and
 * the three consents, sent to the bank by BankOperations.addChild.
 */
public class ChildProfile {

    private String firstName = "";
    private String secondName = "";
    private String lastName = "";
    private String pesel = "";
    private String phone = "";
    private String email = "";
    private String documentType = "";
    private String documentNumber = "";
    private String issueDate = "";
    private String validUntil = "";
    private String issuingAuthority = "";
    private boolean consent1;
    private boolean consent2;
    private boolean consent3;

    public ChildProfile() {}

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPesel() {
        return pesel;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public boolean hasConsent1() {
        return consent1;
    }

    public void setConsent1(boolean consent1) {
        this.consent1 = consent1;
    }

    public boolean hasConsent2() {
        return consent2;
    }

    public void setConsent2(boolean consent2) {
        this.consent2 = consent2;
    }

    public boolean hasConsent3() {
        return consent3;
    }

    public void setConsent3(boolean consent3) {
        this.consent3 = consent3;
    }
}
