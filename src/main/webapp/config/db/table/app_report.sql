create table app_report
(
id varchar(50) not null,
code varchar(255) null,
name varchar(255) null,
primary key (id)
)
