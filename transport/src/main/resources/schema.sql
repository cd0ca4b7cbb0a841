-- Database schema of the transport node, run at every start (spring.sql.init.mode=always).
-- Tables and columns follow the JPA entities under ru.mivitix (Spring Boot's physical naming:
-- camelCase -> snake_case, lower case) and the native SQL of the code. Every statement is
-- re-runnable. channel_name and block_number come from BlockchainEntity.

-- @GeneratedValue(strategy = AUTO) ids (tariff lines, texts, services, ...)
CREATE SEQUENCE IF NOT EXISTS hibernate_sequence START 1 INCREMENT 1;

-- commons-configuration2 DatabaseConfiguration (SettingsConfigurationProvider), confName 'flex'
CREATE TABLE IF NOT EXISTS application_settings (
    key varchar(255) NOT NULL,
    confname varchar(255) NOT NULL,
    value text,
    PRIMARY KEY (key, confname)
);
-- control-channel is joined at every start, and its blocks are mirrored from the first one on
INSERT INTO application_settings (key, confname, value)
VALUES ('lastSyncedBlockNumber.control-channel', 'flex', '0')
ON CONFLICT (key, confname) DO NOTHING;

-- partners
CREATE TABLE IF NOT EXISTS organization (
    msp varchar(255) PRIMARY KEY,
    name varchar(255),
    role varchar(255),
    channel varchar(255),
    inn varchar(255),
    kpp varchar(255),
    bik varchar(255),
    operating_account_number varchar(255),
    correspondent_account_number varchar(255),
    legal_address varchar(255),
    bank_name varchar(255),
    full_name varchar(255),
    legal_form varchar(255),
    okpo varchar(255),
    ogrn varchar(255),
    phone_number varchar(255),
    domain varchar(255),
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS organization_email (
    id bigint PRIMARY KEY,
    organization_msp varchar(255) NOT NULL REFERENCES organization (msp),
    email varchar(255)
);

CREATE TABLE IF NOT EXISTS channel (
    name varchar(255) PRIMARY KEY,
    transport_msp varchar(255),
    insurance_msp varchar(255),
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS certificate (
    msp varchar(255) NOT NULL,
    fingerprint varchar(255) NOT NULL,
    username varchar(255),
    org_role varchar(255),
    signature_uid uuid,
    signature_stamp_signer varchar(255),
    position varchar(255),
    active boolean,
    power_of_attorney_number varchar(255),
    certificate text,
    certificate_valid_date date,
    signature_stampline1 varchar(255),
    signature_stampline2 varchar(255),
    text text,
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (msp, fingerprint)
);

-- tariffs
CREATE TABLE IF NOT EXISTS tariff (
    key varchar(255) NOT NULL,
    transport_msp varchar(255) NOT NULL,
    insurance_type varchar(255) NOT NULL,
    created_date_time timestamp,
    actual_start_date date,
    cooling_off_period integer,
    confirmed_zunami_date_time timestamp,
    confirmed_zunami boolean,
    confirmed_transport_date_time timestamp,
    confirmed_transport boolean,
    dangerous_region_ratio real,
    use_declared_value_calculation boolean,
    declared_value_ratio double precision,
    declared_value_limit bigint,
    use_fixed_price boolean,
    fixed_price bigint,
    use_scoring boolean,
    correction_ratio double precision,
    use_insurance_sum_as_provided boolean,
    extra_data json,
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (key, transport_msp, insurance_type)
);

CREATE TABLE IF NOT EXISTS tariff_line (
    id bigint PRIMARY KEY,
    tariffs_key varchar(255) NOT NULL,
    tariffs_transport_msp varchar(255) NOT NULL,
    tariffs_insurance_type varchar(255) NOT NULL,
    freight_from_in_kops bigint,
    freight_to_in_kops bigint,
    ratio bigint,
    FOREIGN KEY (tariffs_key, tariffs_transport_msp, tariffs_insurance_type)
        REFERENCES tariff (key, transport_msp, insurance_type)
);

CREATE TABLE IF NOT EXISTS scoring_ratio (
    id bigint PRIMARY KEY,
    tariffs_key varchar(255) NOT NULL,
    tariffs_transport_msp varchar(255) NOT NULL,
    tariffs_insurance_type varchar(255) NOT NULL,
    insurance_chance_from double precision,
    insurance_chance_to double precision,
    ratio double precision,
    FOREIGN KEY (tariffs_key, tariffs_transport_msp, tariffs_insurance_type)
        REFERENCES tariff (key, transport_msp, insurance_type)
);

CREATE TABLE IF NOT EXISTS insurance_tariff_confirmation (
    id bigint PRIMARY KEY,
    tariffs_key varchar(255) NOT NULL,
    tariffs_transport_msp varchar(255) NOT NULL,
    tariffs_insurance_type varchar(255) NOT NULL,
    insurance_msp varchar(255),
    confirmed_date_time timestamp,
    confirmed boolean,
    FOREIGN KEY (tariffs_key, tariffs_transport_msp, tariffs_insurance_type)
        REFERENCES tariff (key, transport_msp, insurance_type)
);

CREATE TABLE IF NOT EXISTS region (
    kladr varchar(255) PRIMARY KEY
);

-- Tariff.dangerousRegions (@ManyToMany, default join table)
CREATE TABLE IF NOT EXISTS tariff_dangerous_regions (
    tariff_key varchar(255) NOT NULL,
    tariff_transport_msp varchar(255) NOT NULL,
    tariff_insurance_type varchar(255) NOT NULL,
    dangerous_regions_kladr varchar(255) NOT NULL,
    PRIMARY KEY (tariff_key, tariff_transport_msp, tariff_insurance_type, dangerous_regions_kladr)
);

-- terms; id is named by TermsRepositoryImpl.getAllTermsIds (read as BigInteger), no entity maps it
CREATE TABLE IF NOT EXISTS terms (
    key varchar(255) NOT NULL,
    insurance_type varchar(255) NOT NULL,
    transport_msp varchar(255) NOT NULL,
    insurance_msp varchar(255) NOT NULL,
    id bigserial,
    created_date_time timestamp,
    actual_start_date date,
    contract_number_template varchar(255),
    insurance_signer varchar(255),
    confirmed_zunami_date_time timestamp,
    confirmed_zunami boolean,
    confirmed_insurance_date_time timestamp,
    confirmed_insurance boolean,
    confirmed_transport_date_time timestamp,
    confirmed_transport boolean,
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (key, insurance_type, transport_msp, insurance_msp)
);

CREATE TABLE IF NOT EXISTS terms_text (
    id bigint PRIMARY KEY,
    terms_key varchar(255) NOT NULL,
    transport_msp varchar(255) NOT NULL,
    insurance_msp varchar(255) NOT NULL,
    insurance_type varchar(255) NOT NULL,
    title varchar(255),
    text text,
    FOREIGN KEY (terms_key, insurance_type, transport_msp, insurance_msp)
        REFERENCES terms (key, insurance_type, transport_msp, insurance_msp)
);

CREATE TABLE IF NOT EXISTS distinct_policy_special_terms (
    key varchar(255) NOT NULL,
    insurance_type varchar(255) NOT NULL,
    transport_msp varchar(255) NOT NULL,
    insurance_msp varchar(255) NOT NULL,
    confirmed_zunami_date_time timestamp,
    confirmed_zunami boolean,
    confirmed_insurance_date_time timestamp,
    confirmed_insurance boolean,
    confirmed_transport_date_time timestamp,
    confirmed_transport boolean,
    created_date_time timestamp,
    actual_start_date date,
    distinct_policy_special_terms text,
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (key, insurance_type, transport_msp, insurance_msp)
);

CREATE TABLE IF NOT EXISTS distribution_settings (
    uid uuid PRIMARY KEY,
    transport_msp varchar(255),
    distribution text,
    created_date_time timestamp,
    updated_date_time timestamp,
    actual_start_date date,
    channel_name varchar(255),
    block_number bigint
);

-- invoices
CREATE TABLE IF NOT EXISTS invoice (
    uid uuid PRIMARY KEY,
    number varchar(255),
    date_date date,
    arrival_date date,
    sender_digest varchar(255),
    receiver_digest varchar(255),
    payer_digest varchar(255),
    departure_kladr varchar(255),
    arrival_kladr varchar(255),
    departure_city_uid uuid,
    arrival_city_uid uuid,
    departure_city_name varchar(255),
    arrival_city_name varchar(255),
    freight_in_kops bigint,
    service_kind varchar(255),
    cargo_kind varchar(255),
    amount integer,
    net_volume real,
    net_weight real,
    declared_value_in_kops bigint,
    created_date_time timestamp,
    updated_date_time timestamp,
    transport_company_msp varchar(255),
    transport_company varchar(255),
    insurance_company varchar(255),
    sender_itn varchar(255),
    receiver_itn varchar(255),
    payer_itn varchar(255),
    distinct_insurance_policy boolean,
    insurance_company_msp varchar(255),
    distinct_policy_special_terms_key varchar(255),
    insurance_beneficiary varchar(255),
    channel_name varchar(255),
    block_number bigint
);
CREATE INDEX IF NOT EXISTS date_index ON invoice (date_date);
CREATE INDEX IF NOT EXISTS created_date_time_index ON invoice (created_date_time);
CREATE INDEX IF NOT EXISTS invoice_number_asc_index ON invoice (number);

CREATE TABLE IF NOT EXISTS service (
    id bigint PRIMARY KEY,
    invoice_uid uuid NOT NULL REFERENCES invoice (uid),
    service_uid uuid,
    total_sum_in_kops bigint,
    distinct_policy_key varchar(255)
);
CREATE INDEX IF NOT EXISTS invoice_uid_index ON service (invoice_uid);

CREATE TABLE IF NOT EXISTS invoice_correction (
    id uuid PRIMARY KEY,
    invoice_uid uuid,
    invoice_date date,
    invoice_number varchar(255),
    is_deleted boolean,
    modification_date_time timestamp,
    modification_tx varchar(255),
    old_policy_number varchar(255),
    old_policy_uid uuid,
    correction_policy_uid uuid,
    insurance_type varchar(255),
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS cargo_kind (
    id uuid PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE IF NOT EXISTS batch_invoice_uploading (
    file_index bigint NOT NULL,
    task_uid uuid NOT NULL,
    invoice_uid uuid,
    invoice_value json,
    is_delete boolean,
    status text,
    file_name varchar(255),
    insurance_msp varchar(255),
    upload_type varchar(255),
    PRIMARY KEY (file_index, task_uid)
);

-- policies; the four signatures of InsurancePolicy are @Embedded FileSignature columns
CREATE TABLE IF NOT EXISTS policy_body (
    id uuid PRIMARY KEY,
    entity_version varchar(255),
    created_date_time timestamp,
    insurance_type varchar(255),
    service_kind varchar(255),
    contract_number varchar(255),
    total_in_kops bigint,
    date date,
    start_date date,
    insurance_terms text,
    freight bigint,
    invoices_count bigint,
    transport_company_name varchar(255),
    transport_company_msp varchar(255),
    insurance_company_name varchar(255),
    insurance_company_msp varchar(255),
    total_insurance_sum bigint,
    insurance_signer varchar(255),
    format_version varchar(255),
    claims_forecast bigint,
    insurance_policy_signed_data text,
    insurance_policy_sign_date_time timestamp,
    insurance_policy_signature_cert_fingerprint text,
    insurance_policy_signature text,
    insurance_policy_signature_msp text,
    insurance_policy_signature_has_signature boolean,
    transport_policy_signed_data text,
    transport_policy_sign_date_time timestamp,
    transport_policy_signature_cert_fingerprint text,
    transport_policy_signature text,
    transport_policy_signature_msp text,
    transport_policy_signature_has_signature boolean,
    insurance_bordereau_signed_data text,
    insurance_bordereau_sign_date_time text,
    insurance_bordereau_signature_cert_fingerprint text,
    insurance_bordereau_signature text,
    insurance_bordereau_signature_msp text,
    insurance_bordereau_signature_has_signature boolean,
    transport_bordereau_signed_data text,
    transport_bordereau_sign_date_time text,
    transport_bordereau_signature_cert_fingerprint text,
    transport_bordereau_signature text,
    transport_bordereau_signature_msp text,
    transport_bordereau_signature_has_signature boolean,
    additional_agreement boolean,
    revoked boolean,
    original_insurance_policy_uid uuid,
    actual_insurance_policy_uid uuid,
    channel_name varchar(255),
    block_number bigint
);
CREATE INDEX IF NOT EXISTS policy_body_date_asc_index ON policy_body (date);

CREATE TABLE IF NOT EXISTS policy_row (
    invoice_uid uuid NOT NULL,
    insurance_type varchar(255) NOT NULL,
    insurance_number varchar(255),
    insurance_uid uuid,
    cargo_kind varchar(255),
    invoice_date date,
    arrival_planned_date date,
    departure_kladr varchar(255),
    departure_city_name varchar(255),
    arrival_kladr varchar(255),
    arrival_city_name varchar(255),
    total_sum_in_kops bigint,
    declared_value_in_kops bigint,
    insurance_sum bigint,
    freight bigint,
    invoice_number varchar(255),
    extra_vehicle varchar(255),
    forwarding_agent varchar(255),
    driver varchar(255),
    vehicle_info varchar(255),
    insurance_section integer,
    individual_number varchar(255),
    has_correction boolean,
    insurance_beneficiary varchar(255),
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (invoice_uid, insurance_type)
);
CREATE INDEX IF NOT EXISTS insurance_uid_index ON policy_row (insurance_uid);
CREATE INDEX IF NOT EXISTS policy_row_invoice_uid_index ON policy_row (invoice_uid);

CREATE TABLE IF NOT EXISTS distinct_policy (
    invoice_uid uuid NOT NULL,
    insurance_type varchar(255) NOT NULL,
    invoice_number varchar(255),
    invoice_date date,
    requested_date_time timestamp,
    policy_created_date_time timestamp,
    transport_signature json,
    insurance_signature json,
    special_terms_key varchar(255),
    key varchar(255),
    channel_name varchar(255),
    block_number bigint,
    PRIMARY KEY (invoice_uid, insurance_type)
);

CREATE TABLE IF NOT EXISTS distinct_policies_to_send (
    invoice_uid uuid NOT NULL,
    insurance_type varchar(255) NOT NULL,
    invoice_number varchar(255),
    PRIMARY KEY (invoice_uid, insurance_type)
);

-- payments
CREATE TABLE IF NOT EXISTS bill (
    id uuid PRIMARY KEY,
    payer_msp varchar(255),
    payer_org_name varchar(255),
    recipient_msp varchar(255),
    recipient_org_name varchar(255),
    insurance_company_msp varchar(255),
    insurance_company_name varchar(255),
    pay_status varchar(255),
    paid_date_time timestamp,
    period_start_date date,
    period_end_date date,
    sum bigint,
    debt bigint,
    count bigint,
    bill_type varchar(255),
    created_date_time timestamp,
    agent_fee bigint,
    bill_number varchar(255),
    bill_signature json,
    act_payer_signature json,
    act_recipient_signature json,
    reportact_payer_signature json,
    reportact_recipient_signature json,
    extra_data json,
    channel_name varchar(255),
    block_number bigint
);

-- Bill.insurancePolicies (@ManyToMany, default join table; BillDAO reads it)
CREATE TABLE IF NOT EXISTS bill_insurance_policies (
    bill_id uuid NOT NULL,
    insurance_policies_id uuid NOT NULL,
    PRIMARY KEY (bill_id, insurance_policies_id)
);

-- InsurancePolicy.bills (a second @ManyToMany without mappedBy, so a join table of its own)
CREATE TABLE IF NOT EXISTS policy_body_bills (
    insurance_policy_id uuid NOT NULL,
    bills_id uuid NOT NULL,
    PRIMARY KEY (insurance_policy_id, bills_id)
);

CREATE TABLE IF NOT EXISTS bill_summary (
    id bigint PRIMARY KEY,
    bill_id uuid NOT NULL REFERENCES bill (id),
    insurance_type varchar(255),
    sum bigint,
    count bigint
);

CREATE TABLE IF NOT EXISTS loyalty (
    id uuid PRIMARY KEY,
    contract_number varchar(255),
    contract_date date,
    actual_start_date date,
    transport_company varchar(255),
    transport_company_msp varchar(255),
    signed_broker_date_time timestamp,
    signed_transport_date_time timestamp,
    transport_signature json,
    broker_signature json,
    transport_has_signature boolean,
    broker_has_signature boolean,
    cashback_settings json,
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS loyalty_text (
    id bigint PRIMARY KEY,
    loyalty_id uuid NOT NULL REFERENCES loyalty (id),
    title varchar(255),
    text text
);

CREATE TABLE IF NOT EXISTS cashback_settings (
    uid uuid PRIMARY KEY,
    updated_date_time timestamp,
    contract_number varchar(255),
    contract_date date,
    value bigint,
    actual_start_date date,
    transport_company_msp varchar(255),
    insurance_type varchar(255),
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS cashback_score (
    uid uuid PRIMARY KEY,
    transport_company_msp varchar(255),
    transport_company_name varchar(255),
    period_start_date date,
    period_end_date date,
    reason varchar(255),
    count bigint,
    insurance_type varchar(255),
    direction varchar(255),
    bill_uid uuid,
    channel_name varchar(255),
    block_number bigint
);

-- claims
CREATE TABLE IF NOT EXISTS claims (
    uid uuid PRIMARY KEY,
    number varchar(255),
    date date,
    transport_company_name varchar(255),
    transport_company_msp varchar(255),
    insurance_company_name varchar(255),
    insurance_company_msp varchar(255),
    applicant varchar(255),
    invoice_uid uuid,
    invoice_number varchar(255),
    invoice_date date,
    insurance_type varchar(255),
    insurance_policy_number varchar(255),
    insurance_policy_uid uuid,
    text text,
    requested_sum bigint,
    paid_sum bigint,
    paid_date date,
    claim_status varchar(255),
    status_changed_date_time timestamp,
    created_date_time timestamp,
    updated_date_time timestamp,
    bill_id uuid,
    claim_number varchar(255),
    contact varchar(255),
    vip_status boolean,
    channel_name varchar(255),
    block_number bigint
);
CREATE INDEX IF NOT EXISTS claims_date_index ON claims (date);

CREATE TABLE IF NOT EXISTS claim_category (
    uid uuid PRIMARY KEY,
    claim_uid uuid,
    category_type varchar(255),
    is_confirmed boolean,
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS claim_comment (
    uid uuid PRIMARY KEY,
    parent_uid uuid,
    author varchar(255),
    text text,
    created_date_time timestamp,
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS claim_file (
    uid uuid PRIMARY KEY,
    claim_uid uuid,
    category_uid uuid,
    file_name varchar(255),
    file_hash varchar(255),
    created_date_time timestamp,
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS claim_question (
    uid uuid PRIMARY KEY,
    category_uid uuid,
    text text,
    is_confirmed boolean,
    created_date_time timestamp,
    channel_name varchar(255),
    block_number bigint
);

-- ClaimQuestion.claimQuestionFiles (@OneToMany @JoinTable)
CREATE TABLE IF NOT EXISTS claim_question_claim_file (
    question_uid uuid NOT NULL,
    file_uid uuid NOT NULL,
    PRIMARY KEY (question_uid, file_uid)
);

CREATE TABLE IF NOT EXISTS claim_resolution (
    claim_uid uuid PRIMARY KEY,
    file_uid uuid,
    file_name varchar(255),
    file_hash varchar(255),
    paid_sum bigint,
    notice_number varchar(255),
    notice_date date,
    notice_method varchar(255),
    channel_name varchar(255),
    block_number bigint
);

CREATE TABLE IF NOT EXISTS batch_claim_uploading (
    file_index bigint NOT NULL,
    task_uid uuid NOT NULL,
    claim_uid uuid,
    claim_value json,
    is_delete boolean,
    status text,
    file_name varchar(255),
    channel_name varchar(255),
    upload_type varchar(255),
    PRIMARY KEY (file_index, task_uid)
);
