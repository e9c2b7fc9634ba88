create table app_db_datamask
(
id varchar(50) not null,
templateid varchar(50) null,
query_table_name varchar(255) null,
colname varchar(255) null,
datamask varchar(500) null,
primary key (id)
)
