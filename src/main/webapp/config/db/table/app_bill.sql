create table app_bill
(
id varchar(50) not null,
code varchar(255) null,
name varchar(255) null,
template_edit varchar(50) null,
simulatedelete varchar(10) null,
backupbeforedelete varchar(10) null,
bkdbpool varchar(255) null,
primary key (id)
)
