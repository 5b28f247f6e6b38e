package pl.alnedex.mobile2.model;

/**
 * The new-client application form that NewClientActivity holds for its steps: the chosen segment
 * and account kind, the applicant's contact data (step 3), the identity the e-ID step returns
 * (step 4) and the product form's RODO text, shown in step 3 as the content.
 */
public class ClientForm {

    private String rodo = "";
    private String segmentId = "";
    private String kontoId = "";
    private String firstName = "";
    private String secondName = "";
    private String lastName = "";
    private String prefix = "";
    private String phone = "";
    private String email = "";
    private String dataFirstName = "";
    private String dataSecondName = "";
    private String dataLastName = "";
    private String maidenName = "";
    private String parentsNames = "";
    private String birthDate = "";
    private String pesel = "";
    private String birthPlace = "";
    private String birthCountry = "";
    private String citizenship = "";
    private String documentNumber = "";
    private String issueDate = "";
    private String expiryDate = "";
    private String issuingAuthority = "";
    private String edoId = "";
    private String appKey = "";
    private String pushId = "";

    public ClientForm() {}

    public void setRodo(String rodo) {
        this.rodo = rodo;
    }

    public String getContent() {
        return rodo;
    }

    public void setContent(String content) {
        this.rodo = content;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getKontoId() {
        return kontoId;
    }

    public void setKontoId(String kontoId) {
        this.kontoId = kontoId;
    }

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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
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

    public String getDataFirstName() {
        return dataFirstName;
    }

    public void setDataFirstName(String dataFirstName) {
        this.dataFirstName = dataFirstName;
    }

    public String getDataSecondName() {
        return dataSecondName;
    }

    public void setDataSecondName(String dataSecondName) {
        this.dataSecondName = dataSecondName;
    }

    public String getDataLastName() {
        return dataLastName;
    }

    public void setDataLastName(String dataLastName) {
        this.dataLastName = dataLastName;
    }

    public String getMaidenName() {
        return maidenName;
    }

    public void setMaidenName(String maidenName) {
        this.maidenName = maidenName;
    }

    public String getParentsNames() {
        return parentsNames;
    }

    public void setParentsNames(String parentsNames) {
        this.parentsNames = parentsNames;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getPesel() {
        return pesel;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public void setCitizenship(String citizenship) {
        this.citizenship = citizenship;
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

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public String getEdoId() {
        return edoId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPushId() {
        return pushId;
    }
}
